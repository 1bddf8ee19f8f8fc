/*
 * Runs a J1939SimEngine whose SimulatedEngineFeature answers over a PacketBus in the same process,
 * shows SParameterPanel in a frame, and drives its table the way a user would. setUp builds the
 * panel on the event thread before handing the engine to BlueConsumerManager, then waits until the
 * table lists every parameter; tearDown detaches the bus, stops the simulator and disposes every
 * window. The tests edit cells on the event thread and answer the option panes and dialogs this
 * opens from the test thread through Screens.
 */
package itec.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torriza.vei.vehicle.elec.SParameter;

import itec.denim.DataAccess;
import itec.swing.SortedTable;
import itec.util.adapter.PacketBus;
import itec.v.PasswordPanel;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.SimulatedEngineFeature;
import itec.v.elec.engine.nav.j1939.specific.J1939SimEngine;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The parameter panel on an engine whose control module is the simulator run in the same process:
 * values read, a value edited and programmed, a password typed twice.
 */
public class SParameterPanelTest {

	private SimulatedEngineFeature simulator;
	private J1939SimEngine engine;
	private SParameterPanel panel;
	private SortedTable table;

	@Before
	public void setUp() throws Exception {
		// Needs a display; on a headless machine the tests are skipped and tearDown meets a null
		// engine.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Set before the first call to DataAccess.getInstance below.
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		PacketBus bus = PacketBus.newInstance();
		engine = new J1939SimEngine(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		simulator = engine.getFeature(SimulatedEngineFeature.class);
		// The simulator runs on a clone of the bus while the engine is given the bus itself.
		simulator.run(bus.clone());
		engine.setBus(bus);
		engine.setCustomerPassword("00000000");
		// The access check answers true for every level and family.
		BlueConsumerManager.instance().setAccess((level, family) -> true);
		// invokeAndWait returns only once the frame is visible, so panel is assigned before
		// getParameterTable is called below.
		SwingUtilities.invokeAndWait(() -> {
			panel = new SParameterPanel();
			JFrame frame = new JFrame();
			frame.add(panel);
			frame.setSize(900, 600);
			frame.setVisible(true);
		});
		BlueConsumerManager.instance().setEngine(engine);
		table = panel.getParameterTable();
		// Screens.waitFor polls up to 300 times at 50 ms, about 15 seconds, before it fails.
		Screens.waitFor(() -> table.getRowCount() == engine.getParameters().size());
	}

	@After
	public void tearDown() {
		// engine stays null when setUp stopped at the headless check, so there is nothing to
		// detach.
		if (engine != null) {
			engine.setBus(null);
			simulator.stop();
		}
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@Test(timeout = 30000)
	public void programsAnEditedValue() throws Exception {
		SParameter speedLimit = engine.getSParameterById(16001);
		// The value is null until the simulator's answer has been read.
		Screens.waitFor(() -> speedLimit.getValue() != null);
		assertEquals("Vehicle Speed", speedLimit.getGroup());
		for (SParameter p : engine.getParameters())
			assertTrue("every parameter is listed under a group", p.getGroup() != null);
		// 90001 is edited below, so its value must also have arrived first.
		Screens.waitFor(() -> engine.getSParameterById(90001).getValue() != null);

		// Each refused stopCellEditing leaves the editor open, so the first edit is cancelled
		// before another cell is edited.
		SwingUtilities.invokeAndWait(() -> {
			table.editCellAt(row(90001), valueColumn());
			((JTextField) table.getEditorComponent()).setText("XYZ12345");
			assertFalse("not hexadecimal", table.getCellEditor().stopCellEditing());
			table.getCellEditor().cancelCellEditing();
			table.editCellAt(row(16001), valueColumn());
			JTextField field = (JTextField) table.getEditorComponent();
			field.setText("300");
			assertFalse("above the limit", table.getCellEditor().stopCellEditing());
			field.setText("100");
			assertTrue(table.getCellEditor().stopCellEditing());
		});
		// Typing 100 stores 25600, a factor of 256 between the number typed and the value kept.
		assertEquals(25600L, speedLimit.getValue());
		assertTrue(speedLimit.isDirty());
		JButton program = button("Program Engine");
		assertTrue(program.isEnabled());

		// invokeLater, because the click opens a modal confirmation that would hold an
		// invokeAndWait call until the test thread, waiting inside that call, answered it.
		SwingUtilities.invokeLater(program::doClick);
		// YES confirms the programming; the second pane reports the result.
		Screens.answer(JOptionPane.YES_OPTION);
		assertTrue(Screens.answer(JOptionPane.OK_OPTION).contains("programmed"));
		assertFalse(speedLimit.isDirty());
		assertEquals(25600L, speedLimit.getFreshValue());
		// Once no parameter is dirty the Program button turns off, which can lag behind the
		// answered pane.
		Screens.waitFor(() -> !program.isEnabled());
	}

	@Test(timeout = 30000)
	public void setsAPasswordTypedTwice() throws Exception {
		SParameter password = engine.getSParameterById(99001);
		// Editing the password cell opens a dialog rather than an in-cell editor, and
		// waitForWindow returns it once it shows.
		SwingUtilities.invokeAndWait(() -> table.editCellAt(row(99001), valueColumn()));
		JDialog dialog = Screens.waitForWindow(JDialog.class);
		PasswordPanel passwordPanel = Screens.find(dialog, PasswordPanel.class).get(0);
		List<JPasswordField> fields = Screens.find(passwordPanel, JPasswordField.class);
		JButton ok = Screens.find(passwordPanel, JButton.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			// The first entry is one character over the limit and is cut to eight; the second then
			// differs from it by one character, so OK stays disabled until it is retyped to match.
			type(fields.get(0), "secret123");
			type(fields.get(1), "secret13");
			assertEquals("8 characters at most", "secret12", new String(fields.get(0).getPassword()));
			assertFalse("the entries differ", ok.isEnabled());
			type(fields.get(1), "secret12");
			assertTrue(ok.isEnabled());
			ok.doClick();
		});
		assertFalse(dialog.isShowing());
		// The value is the text kept in the field, not the text typed.
		assertEquals("secret12", password.getValue());
		assertTrue(password.isDirty());
	}

	/** Puts the text in the field and tells its key listener, as typing does. */
	private static void type(JPasswordField field, String text) {
		// setText fires no key events, so a KEY_RELEASED event is dispatched to run the field's
		// key listeners.
		field.setText(text);
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
	}

	private int valueColumn() {
		// The model's value column is mapped to its place in the view, which editCellAt expects.
		return table.convertColumnIndexToView(SParameterTableModel.Columns.VALUE_COL.ordinal());
	}

	/**
	 * Returns the first row whose ID column holds the id; an AssertionError carrying the id is
	 * thrown when none does.
	 */
	private int row(int id) {
		for (int row = 0; row < table.getRowCount(); row++)
			if (Integer.valueOf(id).equals(table.getModel().getValueAt(row, SParameterTableModel.Columns.ID_COL.ordinal())))
				return row;
		throw new AssertionError(id);
	}

	/**
	 * Matches the button text exactly; AssertionError when no button in the panel has it.
	 */
	private JButton button(String text) {
		for (JButton b : Screens.find(panel, JButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError(text);
	}
}
