/*
 * Lets the user edit the range-axis bounds of a JFreeChart in a modal dialog, then writes them
 * back. getState copies each labelled range axis of an XYPlot or CategoryPlot into a map from axis
 * label to RangeConf. The dialog edits only that map, and setState copies it back onto the axes
 * whose labels match. The combo box picks which entry the checkbox and the two text fields show;
 * the fields commit when they lose focus, and the checkbox commits at once. OK checks every entry
 * for min below max before hiding and applying, while Cancel hides without touching the chart.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;

import itec.util.HashMapK;
import itec.util.MapK;
import itec.util.Messages;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;

public class SetRangeDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger
            .getLogger(SetRangeDialog.class);

    private static final Messages messages = Messages
            .getMessages(Resources.class);

    /**
     * Holds one axis's auto-range flag and bounds between getState and setState. Nothing here
     * keeps min below max; that is checked only when OK is pressed.
     */
    public static class RangeConf {
        private boolean auto;

        private double min;

        private double max;

        public void setAuto(boolean auto) {
            this.auto = auto;
        }

        public boolean getAuto() {
            return auto;
        }

        public void setMin(double min) {
            this.min = min;
        }

        public double getMin() {
            return min;
        }

        public void setMax(double max) {
            this.max = max;
        }

        public double getMax() {
            return max;
        }
    }

    private JPanel contentPane = null;

    private JLabel minLabel = null;

    private JLabel maxLabel = null;

    private JTextField minTextField = null;

    private JTextField maxTextField = null;

    private JButton closeButton = null;

    private JComboBox unitComboBox = null;

    /**
     * Working copy keyed by axis label, built once in the constructor. The chart stays unchanged
     * until OK passes this map to setState.
     */
    private MapK<String, RangeConf> state;

    private JCheckBox autoCheckBox = null;

    /**
     * The chart that state was read from, and the one setState writes to when OK is pressed.
     */
    private JFreeChart chart;

    private JPanel buttonPanel = null;

    private JButton cancelButton = null;

    /**
     * state must be filled before initialize, because building the combo box reads its labels and
     * selects the first one.
     */
    public SetRangeDialog(Frame owner, JFreeChart chart) {
        super(owner);
        this.chart = chart;
        this.state = getState(chart);
        initialize();
    }

    /**
     * Reads the chart without changing it. Axes that are null or have no label are skipped, since
     * the label is the only key setState can match on. For a plot that is neither an XYPlot nor a
     * CategoryPlot the count is -1, so the loop does not run and the map is empty.
     */
    public static MapK<String, RangeConf> getState(final JFreeChart chart) {
        final MapK<String, RangeConf> state = new HashMapK<String, RangeConf>();

        final Plot plot = chart.getPlot();

        final int n = getRangeAxisCount(plot);
        for (int i = 0; i < n; i++) {
            final ValueAxis range = getRangeAxis(plot, i);
            if (range == null || range.getLabel() == null) {
                continue;
            }

            final RangeConf r = new RangeConf();
            r.setAuto(range.isAutoRange());
            r.setMin(range.getLowerBound());
            r.setMax(range.getUpperBound());

            state.put(range.getLabel(), r);
        }

        return state;
    }

    private void initialize() {
        // When the dialog is shown through showSetRangeDialog, pack replaces this size with the
        // layout's preferred size.
        this.setSize(300, 200);
        this.setModal(true);
        this.setTitle(messages.msg("SetRangeDialog.set_range"));
        this.setContentPane(getJContentPane());
    }

    /**
     * Column 1 holds the two labels and column 2 the controls: the unit combo box in row 0, the
     * auto checkbox in row 1, the min and max fields in rows 2 and 3, and the buttons in row 4.
     * Only the combo box's constraints carry horizontal weight, so any extra width goes to column
     * 2.
     */
    private JPanel getJContentPane() {
        if (contentPane == null) {
            GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
            gridBagConstraints7.gridx = 2;
            gridBagConstraints7.fill = GridBagConstraints.BOTH;
            gridBagConstraints7.gridy = 4;
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.gridx = -1;
            gridBagConstraints4.gridy = -1;
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.gridx = 2;
            gridBagConstraints3.gridy = 1;
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints2.gridy = 0;
            gridBagConstraints2.weightx = 1.0;
            gridBagConstraints2.gridx = 2;
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.gridy = 3;
            gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints1.gridx = 2;
            GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
            gridBagConstraints11.gridy = 2;
            gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints11.gridx = 2;
            GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
            gridBagConstraints6.gridx = 1;
            gridBagConstraints6.gridy = 3;
            maxLabel = new JLabel();
            maxLabel.setText(messages.msg("SetRangeDialog.max"));
            GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            gridBagConstraints5.gridx = 1;
            gridBagConstraints5.gridy = 2;
            minLabel = new JLabel();
            minLabel.setText(messages.msg("SetRangeDialog.min"));
            contentPane = new JPanel();
            contentPane.setLayout(new GridBagLayout());
            contentPane.add(minLabel, gridBagConstraints5);
            contentPane.add(maxLabel, gridBagConstraints6);
            contentPane.add(getMinTextField(), gridBagConstraints11);
            contentPane.add(getMaxTextField(), gridBagConstraints1);
            contentPane.add(getUnitComboBox(), gridBagConstraints2);
            contentPane.add(getJPanel(), gridBagConstraints7);
            contentPane.add(getAutoCheckBox(), gridBagConstraints3);
        }
        return contentPane;
    }

    private JTextField getMinTextField() {
        if (minTextField == null) {
            minTextField = new JTextField();
            minTextField.setColumns(8);
            // Text is committed to the selected entry when focus leaves the field, unless it still
            // shows the entry's current value. Unparsable
            // text is logged and the entry keeps its previous value.
            minTextField.addFocusListener(new FocusListener() {

                @Override
                public void focusLost(FocusEvent e) {
                    try {
                        final RangeConf rangeConf =
                                state.getK(
                                        (String)getUnitComboBox().getSelectedItem());
                        // Comparing against the formatted current value avoids rounding. With min
                        // 0.1234 the field shows "0.12", and leaving it untouched keeps 0.1234
                        // instead of storing 0.12. Any real edit replaces the value with the
                        // parsed text; for example, "1e3" becomes 1000.0.
                        if (rangeConf != null
                                && !minTextField.getText().equals(
                                        format(rangeConf.getMin()))) {
                            rangeConf.setMin(
                                    Double.parseDouble(
                                            minTextField.getText()));
                        }
                    } catch (final NumberFormatException ex) {
                        logger.warn(ex.getMessage());
                    }
                }

                @Override
                public void focusGained(FocusEvent e) {
                    minTextField.selectAll();
                }

            });
        }
        return minTextField;
    }

    private JTextField getMaxTextField() {
        if (maxTextField == null) {
            maxTextField = new JTextField();
            maxTextField.setColumns(8);
            maxTextField.addFocusListener(new FocusListener() {

                @Override
                public void focusLost(FocusEvent e) {
                    try {
                        final RangeConf rangeConf =
                                state.getK(
                                        (String)getUnitComboBox().getSelectedItem());
                        // Same rule as the min field, applied to max.
                        if (rangeConf != null
                                && !maxTextField.getText().equals(
                                        format(rangeConf.getMax()))) {
                            rangeConf.setMax(
                                    Double.parseDouble(
                                            maxTextField.getText()));
                        }
                    } catch (final NumberFormatException ex) {
                        logger.warn(ex.getMessage());
                    }
                }

                @Override
                public void focusGained(FocusEvent e) {
                    maxTextField.selectAll();
                }

            });
        }
        return maxTextField;
    }

    /**
     * Uses two decimals and Locale.ROOT, so the decimal separator is always '.', the form
     * Double.parseDouble reads back; for example, 1234.5 gives "1234.50". The focus handlers rely
     * on this output matching what the fields display in order to detect unchanged text.
     */
    private static String format(final double value) {
        return String.format(Locale.ROOT, "%1.2f", value);
    }

    private JButton getCloseButton() {
        if (closeButton == null) {
            closeButton = new JButton();
            closeButton.setText(messages.msg("Global.OK"));
            closeButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Every entry is checked, not just the selected one, and auto-ranged entries
                    // are included. The negated test also rejects NaN, which Double.parseDouble
                    // accepts from "NaN". For example, min 5 and max 5 is refused: the message
                    // names that axis label, and the dialog stays open.
                    for (final String label : state.keySet()) {
                        final RangeConf r = state.getK(label);
                        if (!(r.getMin() < r.getMax())) {
                            JOptionPane.showMessageDialog(SetRangeDialog.this,
                                    messages.msg("SetRangeDialog.min_not_below_max", label));
                            return;
                        }
                    }
                    SetRangeDialog.this.setVisible(false);
                    // The axes are written only after every entry has passed the check above.
                    setState(chart, state);
                }

            });
        }
        return closeButton;
    }

    /**
     * The component's window ancestor must be a Frame or absent, because of the cast. pack sizes
     * the dialog to its layout, and setVisible blocks until OK or Cancel hides it, since the
     * dialog is modal.
     */
    public static void showSetRangeDialog(
            final Component component, final JFreeChart chart)
    {
        final SetRangeDialog dialog = new SetRangeDialog(
                (Frame)SwingUtilities.getWindowAncestor(
                        component), chart);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Lists the labels in the map's key order. The listener copies the chosen entry into the
     * checkbox and fields. Selecting index 0 here fires the listener once, so the controls show
     * the first axis before the dialog appears. The field is assigned before that call, so
     * getUnitComboBox inside the listener returns this box instead of building another.
     */
    private JComboBox getUnitComboBox() {
        if (unitComboBox == null) {
            unitComboBox = new JComboBox();
            unitComboBox.setModel(
                    new DefaultComboBoxModel(
                            state.keySet().toArray(
                                    new String[state.keySet().size()])));
            unitComboBox.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    final RangeConf rangeConf =
                            state.getK(
                                    (String)getUnitComboBox().getSelectedItem());
                    if (rangeConf != null) {
                        // Changing the checkbox fires its change listener, so the fields' enabled
                        // state always follows the auto flag of the entry shown.
                        getAutoCheckBox().setSelected(rangeConf.getAuto());
                        getMinTextField().setText(
                                format(rangeConf.getMin()));
                        getMaxTextField().setText(
                                format(rangeConf.getMax()));
                    }
                }

            });
            if (state.keySet().size() > 0) {
                unitComboBox.setSelectedIndex(0);
            }
        }
        return unitComboBox;
    }

    private JCheckBox getAutoCheckBox() {
        if (autoCheckBox == null) {
            autoCheckBox = new JCheckBox();
            autoCheckBox.setText(messages.msg("SetRangeDialog.auto_range"));
            autoCheckBox.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    final boolean selected = autoCheckBox.isSelected();
                    final RangeConf rangeConf =
                            state.getK(
                                    (String)getUnitComboBox().getSelectedItem());
                    if (rangeConf != null) {
                        rangeConf.setAuto(selected);
                        getMinTextField().setEnabled(!selected);
                        getMaxTextField().setEnabled(!selected);
                    }
                }

            });
        }
        return autoCheckBox;
    }

    private JPanel getJPanel() {
        if (buttonPanel == null) {
            final FlowLayout flowLayout = new FlowLayout();
            flowLayout.setAlignment(FlowLayout.RIGHT);
            buttonPanel = new JPanel();
            buttonPanel.setLayout(flowLayout);
            // OK is placed before Cancel, and both are right-aligned.
            buttonPanel.add(getCloseButton(), null);
            buttonPanel.add(getCancelButton(), null);
        }
        return buttonPanel;
    }

    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton();
            cancelButton.setText(messages.msg("Global.cancel"));
            cancelButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Edits remain only in state; the chart is left as it was.
                    SetRangeDialog.this.setVisible(false);
                }

            });
        }
        return cancelButton;
    }

    /**
     * Matches axes to entries by label, so axes with no label or no entry keep their range.
     * setRange's second argument turns auto-range off only for manual entries, and setAutoRange
     * then sets the flag explicitly. As a result, an auto entry returns to automatic bounds, while
     * a manual one keeps exactly its min and max. Each axis, even a null one, is then set back on
     * the plot at its own index.
     */
    public static void setState(
            final JFreeChart chart, MapK<String, RangeConf> newState)
    {

        final Plot plot = chart.getPlot();

        final int n = getRangeAxisCount(plot);
        for (int i = 0; i < n; i++) {
            final ValueAxis rangeAxis = getRangeAxis(plot, i);
            if (rangeAxis != null) {
                final String label = rangeAxis.getLabel();
                if (label != null) {
                    final RangeConf r = newState.getK(label);
                    if (r != null) {
                        rangeAxis.setRange(
                                new Range(r.getMin(), r.getMax()),
                                !r.getAuto(), true);
                        rangeAxis.setAutoRange(r.getAuto());
                    }
                }
            }
            setRangeAxis(plot, i, rangeAxis);
        }
    }

    /**
     * Returns -1 for other plot types, so the callers' loops run zero times.
     */
    private static int getRangeAxisCount(final Plot plot) {
        if (plot instanceof XYPlot) {
            return ((XYPlot)plot).getRangeAxisCount();
        }

        if (plot instanceof CategoryPlot) {
            return ((CategoryPlot)plot).getRangeAxisCount();
        }

        return -1;
    }

    /**
     * Can return null, either for other plot types or for an empty index; both callers skip null
     * axes.
     */
    private static ValueAxis getRangeAxis(
            final Plot plot, final int index)
    {
        if (plot instanceof XYPlot) {
            return ((XYPlot)plot).getRangeAxis(index);
        }

        if (plot instanceof CategoryPlot) {
            return ((CategoryPlot)plot).getRangeAxis(index);
        }

        return null;
    }

    /**
     * Does nothing for other plot types.
     */
    private static void setRangeAxis(
            final Plot plot, final int index, final ValueAxis axis)
    {
        if (plot instanceof XYPlot) {
            ((XYPlot)plot).setRangeAxis(index, axis);
            return;
        }

        if (plot instanceof CategoryPlot) {
            ((CategoryPlot)plot).setRangeAxis(index, axis);
        }
    }
}
