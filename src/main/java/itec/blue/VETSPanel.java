/*
 * Panel that shows, in a read-only table, the vehicle event types the connected engine records,
 * and a message when there are none. It registers itself as an engine consumer when built, and
 * each setEngine call rebuilds all rows from the engine on the Swing event thread.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;

import itec.util.Messages;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.feature.VETSFeature;
import itec.v.elec.engine.nav.i766.I766Engine;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the vehicle events the connected engine records: the type of each record and the fault,
 * by SPN and FMI, that starts it. An engine that records none shows a message instead.
 */
@SuppressWarnings("serial")
public class VETSPanel extends JPanel implements SEngineConsumer {

	private static final Messages messages = Messages.getMessages(Resources.class);

	private final JLabel messageLabel = new JLabel();

	private final DefaultTableModel model = new DefaultTableModel(new Object[] { messages.msg("VETSPanel.type"),
			messages.msg("Global.SPN"), messages.msg("VETSPanel.fmi") }, 0) {
		// Cells are never editable; the table only displays.
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	public VETSPanel() {
		super(new BorderLayout());
		add(messageLabel, BorderLayout.NORTH);
		add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		// Starts with no engine, so the message shows until an engine arrives.
		setEngine(null);
		BlueConsumerManager.registerBlueConsumer(this);
	}

	@Override
	public void setEngine(final SEngine engine) {
		// The rebuild is queued on the event thread, so setEngine may be called from any thread
		// without touching the model off that thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Only I766Engine supplies types; any other engine, and null, gives an empty list.
				List<VETSFeature.VETSType> types = engine instanceof I766Engine ? I766Engine.VETS_TYPES
						: Collections.<VETSFeature.VETSType>emptyList();
				// Clearing first keeps rows of a previous engine from staying.
				model.setRowCount(0);
				for (VETSFeature.VETSType type : types) {
					model.addRow(new Object[] { type.getType(), type.getSpn(), type.getFmi() });
				}
				// Empty text hides the message while rows are shown.
				messageLabel.setText(types.isEmpty() ? messages.msg("VETSPanel.none") : "");
			}
		});
	}
}
