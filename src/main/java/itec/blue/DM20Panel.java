/*
 * Swing panel that shows DM20 results from a DM20Model: two count labels above a sortable table,
 * with refresh and save buttons. The panel owns the model and gives it a callback that copies the
 * formatted counts into the labels whenever the model's data changes. The table follows the
 * model's table model through a SortedTableModel wrapper. setEngine clears the data, asks for
 * fresh results, and hands the model the engine when it is a J1939 engine.
 */
package itec.blue;

import com.torriza.serviceframework.sessions.Element;
import com.torriza.vei.blue.Resources;

import itec.blue.session.Panel;
import itec.swing.SortedTable;
import itec.swing.SortedTableModel;
import itec.util.Messages;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.nav.j1939.IJ1939Engine;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DM20Panel extends JPanel implements Element.Provider<DM20Panel>, SEngineConsumer {

    /**
     * Session element wrapping this panel. The no-argument constructor creates one without a
     * panel, and allocate defers to Panel.
     */
    public static class DM20Element extends Panel<DM20Panel> {
        public DM20Element() {
        }

        public DM20Element(DM20Panel dm20Panel) {
            super(dm20Panel);
        }

        @Override
        public DM20Panel allocate() {
            return super.allocate();
        }
    }

    /**
     * Builds a new element wrapping this panel on every call.
     */
    @Override
    public Element<DM20Panel> getElement() {
        return new DM20Element(this);
    }

    private static final Messages messages = Messages.getMessages(Resources.class);

    private final DM20Model model;

    private final DM20Model.DM20TableModel tableModel;

    private final SortedTableModel sortedTableModel;

    private final ResultsPanel resultsPanel;

    /**
     * DM20Model.setDM20Data calls this. It reads the model's formatted strings, so the labels show
     * N/A while the data is cleared.
     */
    private final DM20Model.ModelCallback modelCallback = new DM20Model.ModelCallback() {

        @Override
        public void onDataChanged() {
            resultsPanel.setIgnitionCount(model.getIgnitionCycleCount());
            resultsPanel.setConditionsCount(model.getConditionsEncounteredCount());
        }
    };

    /**
     * Order matters here. The model must exist before ResultsPanel, whose constructor reads the
     * model's counts and sortedTableModel. resultsPanel must be assigned before any data change
     * fires modelCallback.
     */
    public DM20Panel() {
        model = new DM20Model(modelCallback);
        tableModel = model.getTableModel();
        sortedTableModel = new SortedTableModel(tableModel);
        resultsPanel = new ResultsPanel();
        setLayout(new GridLayout());
        add(resultsPanel);
        BlueConsumerManager.registerBlueConsumer(this);
    }

    public void updateResults() {
        model.updateResults();
    }

    public void saveResults() {
        model.saveResults(sortedTableModel);
    }

    /**
     * Clears the shown data and asks for a refresh, then stores the engine. When the engine does
     * not implement IJ1939Engine, null is stored and later requests do nothing.
     */
    @Override
    public void setEngine(SEngine engine) {
        model.setDM20Data(null);
        updateResults();

        if (engine instanceof IJ1939Engine) {
            model.setJ1939Engine((IJ1939Engine)engine);
        } else {
            model.setJ1939Engine(null);
        }
    }

    /**
     * Grid-bag layout: the header label sits at column 3, the count titles in column 0 and their
     * values in column 1 on rows 1 and 2, the table on row 3, and the buttons on row 4.
     */
    private class ResultsPanel extends JPanel {

        private final JLabel headerLabel;

        private final JLabel ignitionTitleLabel;

        private final JLabel ignitionCountLabel;

        private final JLabel conditionsTitleLabel;

        private final JLabel conditionsCountLabel;

        private final JScrollPane scrollPane = new JScrollPane();

        private final SortedTable table;

        private final JButton refreshButton;

        private final JButton saveButton;

        public ResultsPanel() {

			Insets insets = new Insets(2,2,2,2);
			GridBagConstraints constraints = null;

            setLayout(new GridBagLayout());
            headerLabel = new JLabel();
			constraints = new GridBagConstraints(3,0, 1,2, 0,0, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, insets,0,0);
            add(headerLabel, constraints);

            ignitionTitleLabel = new JLabel(messages.msg("DM20Panel.ignition") + " ");
			constraints = new GridBagConstraints(0,1, 1,1, 0,0, GridBagConstraints.EAST,GridBagConstraints.NONE, insets,0,0);
            add(ignitionTitleLabel, constraints);
            ignitionCountLabel = new JLabel(model.getIgnitionCycleCount());
            ignitionCountLabel.setFont(ignitionCountLabel.getFont().deriveFont(Font.PLAIN));
			constraints = new GridBagConstraints(1,1, 1,1, 0,0, GridBagConstraints.EAST,GridBagConstraints.NONE, insets,0,0);
            add(ignitionCountLabel, constraints);

            conditionsTitleLabel = new JLabel(messages.msg("DM20Panel.conditions") + " ");
			constraints = new GridBagConstraints(0,2, 1,1, 0,0, GridBagConstraints.EAST,GridBagConstraints.NONE, insets,0,0);
            add(conditionsTitleLabel, constraints);
            conditionsCountLabel = new JLabel(model.getConditionsEncounteredCount());
            conditionsCountLabel.setFont(conditionsCountLabel.getFont().deriveFont(Font.PLAIN));
			constraints = new GridBagConstraints(1,2, 1,1, 0,0, GridBagConstraints.EAST,GridBagConstraints.NONE, insets,0,0);
            add(conditionsCountLabel, constraints);

            table = new SortedTable();
            table.setName(getClass(), "DM20SystemDataTable");
            table.setFillsViewportHeight(true);
            table.setToolTipColumn(1);
            table.setModel(sortedTableModel);
            table.hideColumn(0); // Do not display the SPN column.
            scrollPane.setViewportView(table);
			// Weights of 1 make the scroll pane take all extra space on resize, and BOTH lets the
			// table grow in both directions.
			constraints = new GridBagConstraints(0,3, 3,1, 1,1, GridBagConstraints.CENTER,GridBagConstraints.BOTH, insets,0,0);
            add(scrollPane, constraints);

            // refreshAction and saveAction are field initializers, so they are already built when
            // this constructor body runs, even though they are declared below it.
            refreshButton = new JButton(refreshAction);
			constraints = new GridBagConstraints(1,4, 3,1, 0,0, GridBagConstraints.CENTER,GridBagConstraints.NONE, insets,0,0);
			add(refreshButton, constraints);

            saveButton = new JButton(saveAction);
			constraints = new GridBagConstraints(0,4, 3,1, 0,0, GridBagConstraints.CENTER,GridBagConstraints.NONE, insets,0,0);
			add(saveButton, constraints);
        }

        /**
         * Refresh calls DM20Panel.updateResults; the table and labels change later, through the
         * model callback.
         */
        private final AbstractAction refreshAction = new AbstractAction() {
            {
                putValue(AbstractAction.NAME, messages.msg("Global.refresh"));
            }

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                updateResults();
            }
        };

        /**
         * Save requests fresh data; the report file is written only when that request completes
         * with OK status.
         */
        private final AbstractAction saveAction = new AbstractAction() {
            {
                putValue(AbstractAction.NAME, messages.msg("Global.save"));
            }

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                saveResults();
            }
        };
        /**
         * Called from modelCallback with text the model has already formatted.
         */
        final void setIgnitionCount(String value) {
            ignitionCountLabel.setText(value);
        }

        final void setConditionsCount(String value) {
            conditionsCountLabel.setText(value);
        }
    }
}
