package com.torriza.serviceframework;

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

/**
 * Modal dialog that edits the range of each labelled range axis of a chart. Edits go into the
 * dialog's own state map and reach the chart only when OK is pressed.
 */
public class SetRangeDialog extends JDialog {
    /**
     * Saved range settings of one axis: the auto-range flag and its lower and upper bounds.
     */
    public static class RangeConf {
        private boolean auto;
        private double max;
        private double min;
        public boolean getAuto() {
            return auto;
        }
        public double getMax() {
            return max;
        }
        public double getMin() {
            return min;
        }
        public void setAuto(boolean auto) {
            this.auto = auto;
        }
        public void setMax(double max) {
            this.max = max;
        }
        public void setMin(double min) {
            this.min = min;
        }   
    }
        
	private static final Logger logger = Logger.getLogger(SetRangeDialog.class);
	
	private static final Messages msg = Messages.getMessages(Resources.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Only XYPlot and CategoryPlot are handled here, and any other plot yields null.
	 */
	private static ValueAxis getRangeAxis(Plot plot, int index) {
	    if (plot instanceof XYPlot) {
	        return ((XYPlot)plot).getRangeAxis(index);
	    } else if (plot instanceof CategoryPlot) {
	        return ((CategoryPlot)plot).getRangeAxis(index);
	    }
	    return null;
	}

   /**
    * The -1 for other plot types makes the loops in getState and setState run zero times.
    */
   private static int getRangeAxisCount(Plot plot) {
        if (plot instanceof XYPlot) {
            return ((XYPlot)plot).getRangeAxisCount();
        } else if (plot instanceof CategoryPlot) {
            return ((CategoryPlot)plot).getRangeAxisCount();
        }
        return -1;
    }

	/**
	 * Snapshot of every range axis with a non-null label, keyed by that label, so unlabelled axes
	 * cannot be edited. When two axes share a label, the later axis wins. The map is empty when no
	 * axis qualifies.
	 */
	public static MapK<String,RangeConf> getState(JFreeChart chart) {
		MapK<String,RangeConf> state = new HashMapK<String,RangeConf>();
		Plot plot = chart.getPlot();
		int rangeAxisCount = getRangeAxisCount(plot);
		for (int i = 0; i < rangeAxisCount; i++) {
		    ValueAxis range = getRangeAxis(plot,i);
			if (range != null && range.getLabel() != null) {
			    RangeConf r = new RangeConf();
			    r.setAuto(range.isAutoRange());
			    r.setMin(range.getLowerBound());
			    r.setMax(range.getUpperBound());
				state.put(range.getLabel(),r);
			}
		}
		return state;
	}
	
    private static void setRangeAxis(Plot plot, int index, ValueAxis range) {
        if (plot instanceof XYPlot) {
            ((XYPlot)plot).setRangeAxis(index, range);
        } else if (plot instanceof CategoryPlot) {
            ((CategoryPlot)plot).setRangeAxis(index, range);
        }
    }

	/**
	 * Applies state to each axis whose label has an entry. Axes without an entry keep their
	 * settings.
	 */
	public static void setState(JFreeChart chart, MapK<String,RangeConf> state) {
		Plot plot = chart.getPlot();
		int rangeAxisCount = getRangeAxisCount(plot);
		for (int i = 0; i < rangeAxisCount; i++) {
		    ValueAxis rangeAxis = getRangeAxis(plot,i);
			if (rangeAxis != null) {
				String label = rangeAxis.getLabel();
				if (label != null) {
				    RangeConf r = state.getK(label);
					if (r != null) {
						// Auto-range is turned off here only for a manual range. setAutoRange then
						// sets the flag explicitly, and with auto on the axis works its range out
						// from the data instead of keeping min and max.
						rangeAxis.setRange(new Range(r.getMin(),r.getMax()),!r.getAuto(), true);
						rangeAxis.setAutoRange(r.getAuto());
					}
				}
			}
			setRangeAxis(plot, i, rangeAxis);
		}
	}

	/**
	 * c must lie inside a Frame, or the cast fails. Because the dialog is modal, this call blocks
	 * until OK or Cancel hides it.
	 */
	public static void showSetRangeDialog(Component c, JFreeChart chart) {
		SetRangeDialog d = new SetRangeDialog(
				(Frame)SwingUtilities.getWindowAncestor(c), chart);
		d.pack();
		d.setVisible(true);
	}

	private JPanel jContentPane = null;

	private JLabel minLabel = null;

	private JLabel maxLabel = null;

	private JTextField minTextField = null;

	private JTextField maxTextField = null;

	private JButton closeButton = null;

	private JComboBox unitComboBox = null;

	private MapK<String,RangeConf> state;

	private JCheckBox autoCheckBox = null;

	private JFreeChart chart;

	private JPanel jPanel = null;

	private JButton cancelButton = null;

	public SetRangeDialog(Frame owner, JFreeChart chart) {
		super(owner);
		this.chart = chart;
		state = getState(chart);
		initialize();
	}

	/**
	 * This method initializes autoCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getAutoCheckBox() {
		if (autoCheckBox == null) {
			autoCheckBox = new JCheckBox();
			autoCheckBox.setText(msg.msg("SetRangeDialog.auto_range"));
			// Toggling changes the flag of the selected axis, and min and max can be typed only
			// for a manual range.
			autoCheckBox.addChangeListener(new ChangeListener(){
				@Override
                public void stateChanged(ChangeEvent e) {
					boolean selected = autoCheckBox.isSelected();
					RangeConf rangeConf = 
						state.getK((String)getUnitComboBox().getSelectedItem());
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

	/**
	 * This method initializes cancelButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText(msg.msg("Global.Cancel"));
			cancelButton.addActionListener(new ActionListener(){
				@Override
                public void actionPerformed(ActionEvent e) {
					// Hiding without setState leaves the chart untouched, since edits only changed
					// the state map.
					setVisible(false);
				}});
		}
		return cancelButton;
	}

	/**
	 * This method initializes closeButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton();
			closeButton.setText(msg.msg("Global.OK"));
			closeButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
					// Typed bounds reach state only from the text fields' focusLost handlers, so a
					// value counts once focus has left its field.
					for (String label : state.keySet()) {
						RangeConf r = state.getK(label);
						if (r != null && r.getMin() > r.getMax()) {
							getUnitComboBox().setSelectedItem(label);
							return;
						}
					}
					setVisible(false);
					setState(chart, state);
				}
			});
		}
		return closeButton;
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();

			gridBagConstraints10.gridx = 2;

			gridBagConstraints10.fill = GridBagConstraints.BOTH;

			gridBagConstraints10.gridy = 4;

			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();

			gridBagConstraints7.gridx = -1;

			gridBagConstraints7.gridy = -1;

			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();

			gridBagConstraints9.gridx = 2;

			gridBagConstraints9.gridy = 1;

			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();

			gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;

			gridBagConstraints8.gridy = 0;

			gridBagConstraints8.weightx = 1.0;

			gridBagConstraints8.gridx = 2;

			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();

			gridBagConstraints3.gridy = 3;

			gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;

			gridBagConstraints3.gridx = 2;

			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();

			gridBagConstraints2.gridy = 2;

			gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;

			gridBagConstraints2.gridx = 2;

			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();

			gridBagConstraints1.gridx = 1;

			gridBagConstraints1.gridy = 3;

			maxLabel = new JLabel();

			maxLabel.setText(msg.msg("SetRangeDialog.max"));

			GridBagConstraints gridBagConstraints = new GridBagConstraints();

			gridBagConstraints.gridx = 1;

			gridBagConstraints.gridy = 2;

			minLabel = new JLabel();

			minLabel.setText(msg.msg("SetRangeDialog.min"));

			jContentPane = new JPanel();

			jContentPane.setLayout(new GridBagLayout());

			jContentPane.add(minLabel, gridBagConstraints);

			jContentPane.add(maxLabel, gridBagConstraints1);

			jContentPane.add(getMinTextField(), gridBagConstraints2);

			jContentPane.add(getMaxTextField(), gridBagConstraints3);

			jContentPane.add(getUnitComboBox(), gridBagConstraints8);

			jContentPane.add(getJPanel(), gridBagConstraints10);

			jContentPane.add(getAutoCheckBox(), gridBagConstraints9);

		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			jPanel = new JPanel();
			jPanel.setLayout(flowLayout);
			jPanel.add(getCloseButton(), null);
			jPanel.add(getCancelButton(), null);
		}
		return jPanel;
	}

	/**
	 * This method initializes maxTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getMaxTextField() {
		if (maxTextField == null) {
			maxTextField = new JTextField();

			maxTextField.setColumns(8);

			maxTextField.addFocusListener(new FocusListener() {
				@Override
                public void focusGained(FocusEvent e) {
					maxTextField.selectAll();
				}

				@Override
                public void focusLost(FocusEvent e) {
					// Unparseable text keeps the previous max, and only a warning is logged.
					try {
						RangeConf rangeConf = 
							state.getK((String)getUnitComboBox().getSelectedItem());
						if (rangeConf != null && !maxTextField.getText().equals(String.format(Locale.ROOT, "%1.2f",rangeConf.getMax()))) {
							rangeConf.setMax(Double.parseDouble(maxTextField.getText()));
						}
					}
					catch(NumberFormatException ex) {
						logger.warn(ex.getMessage());
					}
				}
			});
		}
		return maxTextField;
	}

	/**
	 * This method initializes minTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getMinTextField() {
		if (minTextField == null) {
			minTextField = new JTextField();
			minTextField.setColumns(8);
			minTextField.addFocusListener(new FocusListener() {
				@Override
                public void focusGained(FocusEvent e) {
					minTextField.selectAll();
				}

				@Override
                public void focusLost(FocusEvent e) {
					// Unparseable text keeps the previous min, and only a warning is logged.
					try {
						RangeConf rangeConf = 
							state.getK((String)getUnitComboBox().getSelectedItem());
						if (rangeConf != null && !minTextField.getText().equals(String.format(Locale.ROOT, "%1.2f",rangeConf.getMin()))) {
							rangeConf.setMin(Double.parseDouble(minTextField.getText()));
						}
					}
					catch(NumberFormatException ex) {
						logger.warn(ex.getMessage());
					}
				}
			});
		}
		return minTextField;
	}

	/**
	 * This method initializes unitComboBox
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getUnitComboBox() {
		if (unitComboBox == null) {
			unitComboBox = new JComboBox();
			// Lists the labels of state in the map's key order. An empty state gives an empty
			// list, and none of the fields is filled.
			unitComboBox.setModel(new DefaultComboBoxModel(state.keySet().toArray(new String[state.keySet().size()])));
			unitComboBox.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					RangeConf rangeConf = 
						state.getK((String)getUnitComboBox().getSelectedItem());
					if (rangeConf != null) {
				    	getAutoCheckBox().setSelected(rangeConf.getAuto());
						getMinTextField().setText(String.format(Locale.ROOT, "%1.2f",rangeConf.getMin()));
						getMaxTextField().setText(String.format(Locale.ROOT, "%1.2f",rangeConf.getMax()));
					}
				}
			});
			if (state.keySet().size() > 0) {
				// Selecting after the listener is attached makes the listener fill the fields for
				// the first axis. JComboBox fires the action event even when index 0 was already
				// selected.
				unitComboBox.setSelectedIndex(0);
			}
		}
		return unitComboBox;
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(300, 200);
		this.setModal(true);
		this.setTitle(msg.msg("SetRangeDialog.set_range"));
		this.setContentPane(getJContentPane());
	}

}
