package itec.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torriza.vei.vehicle.elec.SParameter;

import itec.swing.SortedTable;
import itec.util.adapter.PacketBus;
import itec.v.elec.engine.Engines;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.feature.SimulatedEngineFeature;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A template made from the pick list against the simulator: edited, kept when Save As is
 * cancelled, locked, saved signed, opened again and applied to the engine; a template altered on
 * disk is refused.
 */
public class TemplateEditorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TemplateEditor editor;

	@Test(timeout = 120000)
	public void makesSavesOpensAndAppliesATemplate() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		HttpServer server = Screens.startBlue(tmp.getRoot());
		PacketBus bus = PacketBus.newInstance();
		SEngine engine = Engines.j1939SIM.newInstance();
		SimulatedEngineFeature simulator = engine.getFeature(SimulatedEngineFeature.class);
		simulator.run(bus.clone());
		engine.setBus(bus);
		try {
			BlueConsumerManager.instance().setEngine(engine);
			SwingUtilities.invokeAndWait(() -> editor = new TemplateEditor(Blue.getInstance()));
			SwingUtilities.invokeLater(() -> editor.setVisible(true));
			Screens.waitFor(() -> editor.isShowing());

			// pick two parameters; their values are read from the engine
			SortedTable picklist = Screens.find(Screens.find(editor, PicklistPanel.class).get(0), SortedTable.class).get(0);
			SwingUtilities.invokeAndWait(() -> {
				for (int row = 0; row < picklist.getRowCount(); row++)
					if (Arrays.asList("Road Speed Limit", "Engine Brake Mode").contains(picklist.getValueAt(row, 2)))
						picklist.addRowSelectionInterval(row, row);
				button("Add").doClick();
			});
			TemplateTableModel model = editor.getVParameterTableModel();
			Screens.waitFor(() -> model.getRowCount() == 2);
			int speedLimit = model.getParameters().get(0).getId() == 16001 ? 0 : 1;
			SwingUtilities.invokeAndWait(() -> {
				model.setValueAt(25600L, speedLimit, TemplateTableModel.Column.VALUE_COL.ordinal());
				Screens.find(editor, JTextArea.class).get(0).setText("Fleet A");
			});

			// Save As cancelled keeps the unsaved template, on New and on closing
			SwingUtilities.invokeLater(() -> menu("New").doClick());
			Screens.answer(JOptionPane.YES_OPTION);
			cancelChooser();
			SwingUtilities.invokeAndWait(() -> {});
			assertEquals(2, model.getRowCount());
			SwingUtilities.invokeLater(() -> menu("Close").doClick());
			Screens.answer(JOptionPane.YES_OPTION);
			cancelChooser();
			SwingUtilities.invokeAndWait(() -> {});
			assertTrue(editor.isShowing());

			// lock with a password, save, start anew and open the file again
			SwingUtilities.invokeLater(() -> menu("Password Protect...").doClick());
			JOptionPane lock = Screens.waitForOptionPane();
			SwingUtilities.invokeAndWait(() -> Screens.find(lock, JPasswordField.class).get(0).setText("secret"));
			Screens.answer(JOptionPane.OK_OPTION);
			File file = new File(tmp.getRoot(), "fleet.template");
			chooseFile("Save As...", file);
			Screens.waitFor(() -> file.isFile() && !button("Save the template").isEnabled());
			SwingUtilities.invokeAndWait(() -> menu("New").doClick());
			assertEquals(0, model.getRowCount());
			chooseFile("Open", file);
			Screens.waitFor(() -> model.getRowCount() == 2);
			assertEquals("Fleet A", Screens.find(editor, JTextArea.class).get(0).getText());
			assertEquals(editor.getTitle(), false, button("Save the template").isEnabled());

			// apply to the engine: the values are set; programming waits for the customer password
			SwingUtilities.invokeLater(() -> button("Program Engine").doClick());
			assertTrue(Screens.answer(JOptionPane.YES_OPTION).startsWith("Program the changed parameters"));
			Screens.answer(JOptionPane.CANCEL_OPTION);
			SParameter applied = engine.getSParameterById(16001);
			assertEquals(25600L, applied.getValue());
			assertTrue(applied.isDirty());

			// a file altered on disk is refused
			try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
				f.seek(f.length() / 2);
				int b = f.read();
				f.seek(f.length() / 2);
				f.write(b ^ 1);
			}
			chooseFile("Open", file);
			assertTrue(Screens.answer(JOptionPane.OK_OPTION).contains("signature"));
		} finally {
			engine.setBus(null);
			simulator.stop();
			server.stop(0);
		}
	}

	private AbstractButton button(String text) {
		return find(text, false);
	}

	private AbstractButton menu(String text) {
		return find(text, true);
	}

	private AbstractButton find(String text, boolean menu) {
		List<AbstractButton> all = Screens.find(menu ? editor.getJMenuBar().getMenu(0).getPopupMenu() : editor.getContentPane(),
				AbstractButton.class);
		for (AbstractButton b : all)
			if (text.equals(b.getText()) || text.equals(b.getToolTipText()))
				return b;
		throw new AssertionError(text);
	}

	/** Chooses the file in the file dialog the menu item opens. */
	private void chooseFile(String item, File file) throws Exception {
		SwingUtilities.invokeLater(() -> menu(item).doClick());
		answerChooser(chooser -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	private static void cancelChooser() throws Exception {
		answerChooser(JFileChooser::cancelSelection);
	}

	/** Answers the file dialog once it shows, and waits for it to close. */
	private static void answerChooser(Consumer<JFileChooser> answer) throws Exception {
		Screens.waitFor(() -> chooser() != null);
		JFileChooser chooser = chooser();
		SwingUtilities.invokeAndWait(() -> answer.accept(chooser));
		Screens.waitFor(() -> chooser() == null);
	}

	private static JFileChooser chooser() {
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && !Screens.find(w, JFileChooser.class).isEmpty())
				return Screens.find(w, JFileChooser.class).get(0);
		return null;
	}
}
