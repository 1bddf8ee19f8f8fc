/*
 * Shows the results of an engine's EDRFeature in a Swing tabbed panel and writes them to a SYLK
 * spreadsheet file. When the inner panel receives an engine through setEngine, it keeps that
 * engine's EDRFeature and schedules update on the event dispatch thread. update runs
 * feature.execute on a worker thread, and each result is posted back to the event dispatch thread,
 * where it becomes a tab holding pre-event, freeze-frame and post-event tables. The Save button
 * runs execute again on another worker thread, collects the results, and passes them to
 * saveReport. The Refresh button calls update again.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;
import com.torriza.vei.util.ServiceMaxxLogger;
import com.torriza.vei.vehicle.elec.SParameter;
import com.torriza.vei.vehicle.uom.IUnit;

import itec.blue.SLKStream.SLKFormat;
import itec.swing.SortedTable;
import itec.util.Messages;
import itec.v.GlobalRenderer;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.feature.EDRFeature;
import itec.v.elec.engine.feature.EDRFeature.Callback;
import itec.v.elec.engine.feature.EDRFeature.EDRSignal;
import itec.v.elec.engine.feature.EDRFeature.Result;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class EDRPanel extends JPanel {
	/**
	 * Spreadsheet value cells use fixed notation with two decimals, right aligned; the other
	 * formats below are used for titles, headers and the shaded separator band.
	 */
	private final SLKFormat numberFormat = new SLKFormat().set(SLKStream.FormatType.FIXED, 2, SLKStream.Alignment.RIGHT);
	private final SLKFormat boldFormat = new SLKFormat().bold();
	private final SLKFormat titleFormat = new SLKFormat().bold().size(16).color(SLKStream.FontColor.RED);
	private final SLKFormat boldIntegerFormat = new SLKFormat().bold().set(SLKStream.FormatType.FIXED, 0, SLKStream.Alignment.RIGHT);
	private final SLKFormat shadedFormat = new SLKFormat().shaded();

	private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(VETSPanel.class);
	private final static Messages messages = Messages.getMessages(Resources.class);
	/**
	 * Set once in initialize; the Save and Refresh listeners read it only when clicked.
	 */
	private EDRInnerPanel innerPanel;
	private final static String eventDataTitle = "Event Data";
	private final static String postEventDataTitle = "Post Event Data";
	private final static String graphablePostEventDataTitle = "Graphable Post Event Data";
	private final static String preEventDataTitle = "Pre Event Data";
	private final static String graphablePreEventDataTitle = "Graphable Pre Event Data";
	private JPanel buttonPanel;


	public EDRPanel() {
		super(new BorderLayout());
		ServiceMaxxLogger.usageMessage("EDR Panel " + EDRPanel.class);
		initialize();
	}
	
	private void initialize() {
		add(innerPanel = new EDRInnerPanel(), BorderLayout.CENTER);
		add(getButtonPanel(), BorderLayout.SOUTH);
	}

	
	/**
	 * Tab container for the results. The constructor registers it with BlueConsumerManager, and
	 * setEngine is its SEngineConsumer entry point. feature and engine are written in setEngine
	 * and read by update and by the outer panel's save path.
	 */
	public static class EDRInnerPanel extends JTabbedPane implements SEngineConsumer {
		
		private EDRFeature feature;
		private SEngine engine;

		

		public EDRInnerPanel() {

			BlueConsumerManager.registerBlueConsumer(this);
		}
		
		/**
		 * Must run on the event dispatch thread, because verifySwing throws otherwise. A null
		 * feature only changes the progress text. Otherwise feature.execute runs on a new thread,
		 * and each Callback result is handed to invokeLater. invokeLater tasks run in the order
		 * they are posted, so results delivered before execute returns are added as tabs before
		 * the final task removes the label and counts the tabs.
		 */
		public void update() {
			verifySwing();
			
			// Clears every tab, including tabs from a previous run, by removing index 0 until none
			// remain.
			while (getTabCount() > 0)
				removeTabAt(0);

			// add working message
			final JLabel label = new JLabel("Extracting EDR data");
			add("Progress", label);
			this.revalidate();
			this.repaint();

			if (feature == null) {
				label.setText("Engine does not support EDR.");
				this.revalidate();
				this.repaint();
			}
			else {
				new Thread() {
					public void run() {
						feature.execute(new Callback() {
							@Override
							public void result(final EDRFeature.Result r) {

								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										
										// A result with no freeze-frame signals and no error text
										// gets no tab. If every result is like this, the closing
										// task shows "No events found."
										if (r.freezeframe.size() == 0 && r.error.length() == 0)
										{
											// no data
											return;
										}

										// This one renderer instance is shared by all numeric
										// sample columns of both the pre and post tables.
										TableCellRenderer numRenderer = new NumberCellRenderer();
										JTabbedPane resultTabs = new JTabbedPane();
										add(r.name, resultTabs);

										// ADD ERROR
										if (r.error.length() > 0) {
											JTextArea errorArea = new JTextArea(r.error.toString());
											errorArea.setEditable(false);
											errorArea.setForeground(Color.RED);
											resultTabs.add("Error", errorArea);
										}

										// ADD PRE
										{
											// Columns are Signal, Unit, then one per snapshot in
											// r.pre. The header for column c is 2 + size - c, so
											// with 3 snapshots, columns 2, 3 and 4 are labelled 3,
											// 2 and 1, counting down toward the event.
											SortedTable preTable = new SortedTable(EDRPanel.class.getName() + ".pre.4", new SignalTableModel(r.pre) {
												@Override
												public String getColumnName(int column) {
													switch (column) {
														case 0:
														return "Signal";
														case 1:
														return "Unit";
														default:
														return String.valueOf(2 + r.pre.size() - column);
													}
												}
											});
											preTable.setCancelEditOnChange(false);
											preTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

											preTable.setPreferredCharWidth(0, 12);
											preTable.setPreferredCharWidth(1, 3);
											// Sample columns start at model index 2, after Signal
											// and Unit, so snapshot c maps to column c + 2.
											for (int c = 0; c < r.pre.size(); c++) {
												preTable.setPreferredCharWidth(c + 2, 10);
												preTable.getColumnModel().getColumn(c + 2).setCellRenderer(numRenderer);
											}
											resultTabs.add(preEventDataTitle, new JScrollPane(preTable));
										}

										// ADD FREEZE FRAME
										if (r.freezeframe.size() > 0) {
											// One row per freeze-frame signal, with name, display
											// value and unit in three fixed columns.
											TableModel freezeFrameModel = new AbstractTableModel() {
												private String[] columnNames = new String[] { "Signal", "Value", "Unit" };

												@Override
												public int getColumnCount() {
													return columnNames.length;
												}

												@Override
												public int getRowCount() {
													return r.freezeframe.size();
												}

												@Override
												public String getColumnName(int column) {
													return columnNames[column];
												}

												@Override
												public Object getValueAt(int rowIndex, int columnIndex) {
													EDRFeature.EDRSignal s = r.freezeframe.get(rowIndex);
													switch (columnIndex) {
														case 0:
														return s.name;
														case 1:
														return s.getDisplayValue();
														case 2:
														return s.getDisplayUnitString();
														default:
														throw new IllegalStateException("Unknown column " + columnIndex);
													}
												}
											};
											SortedTable freezeFrameTable = new SortedTable(EDRPanel.class.getName() + ".ff.4", freezeFrameModel);
											freezeFrameTable.setPreferredCharWidth(1, 10);
											freezeFrameTable.setPreferredCharWidth(2, 4);
											freezeFrameTable.getColumnModel().getColumn(1).setCellRenderer(new NumberCellRenderer());
											resultTabs.add(eventDataTitle, new JScrollPane(freezeFrameTable));
										}

										// ADD POST
										{
											// Post columns count up from the event: column 2 is
											// labelled 1, column 3 is labelled 2, and so on.
											SortedTable postTable = new SortedTable(EDRPanel.class.getName() + ".post.4", new SignalTableModel(r.post) {
												@Override
												public String getColumnName(int column) {
													switch (column) {
														case 0:
														return "Signal";
														case 1:
														return "Unit";
														default:
														return String.valueOf(column - 1);
													}
												}
											});
											postTable.setPreferredCharWidth(0, 12);
											postTable.setPreferredCharWidth(1, 3);
											for (int c = 0; c < r.post.size(); c++) {
												postTable.setPreferredCharWidth(c + 2, 10);
												postTable.getColumnModel().getColumn(c + 2).setCellRenderer(numRenderer);
											}
											// Turning auto resize off keeps the preferred
											// character widths and lets the scroll pane scroll
											// horizontally when there are many snapshots.
											postTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
											resultTabs.add(postEventDataTitle, new JScrollPane(postTable));
										}

										revalidate();
										repaint();
									}

								});
							}

						});
						
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// hide progress label
								remove(label);
								if (getTabCount() == 0)
									add("No Events", new JLabel("No events found."));								
							}});
					}


				}.start();
			}

		}

		/**
		 * Throws Error rather than an Exception, so a catch (Exception) around a caller does not
		 * swallow it.
		 */
		public void verifySwing() throws Error {
			if (!SwingUtilities.isEventDispatchThread())
				throw new Error("Not EDT!");
		}

		/**
		 * Each entry of the outer list is one snapshot (a column), and each inner list holds that
		 * snapshot's signals (rows). The row count and the Signal and Unit columns come from the
		 * first snapshot only. An empty outer list gives zero rows and null cell values.
		 */
		private static class SignalTableModel extends AbstractTableModel {
			private List<List<EDRSignal>> rows;

			public SignalTableModel(List<List<EDRSignal>> l) {
				rows = l;
			}

			@Override
			public int getColumnCount() {
				return rows.size() + 2;
			}

			@Override
			public int getRowCount() {
				return rows.size() == 0 ? 0 : rows.get(0).size();
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				if (rows.size() == 0)
					return null;

				if (columnIndex == 0) {
					return rows.get(0).get(rowIndex).name;
				} else if (columnIndex == 1) {
					return rows.get(0).get(rowIndex).getDisplayUnitString();
				} else {
					return rows.get(columnIndex - 2).get(rowIndex).getDisplayValue();
				}
			}
		}

		@Override
		public void setEngine(SEngine e)
		{
			// A null engine leaves the previous engine and feature in place, but update is still
			// scheduled, so the tabs are rebuilt from the old feature.
			if (e != null)
			{
				this.engine = e;
				feature = e.getFeature(EDRFeature.class);
			}
			
			
			// update requires the event dispatch thread, and setEngine may be called from any
			// thread, so the call is deferred through invokeLater.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run()
				{
					update();
				}
				
			});
			
		}
		
		EDRFeature getFeature()
		{
			return feature;
		}

		SEngine getEngine() {
			return engine;
		}
	}
	
	private JButton saveButton = null;
	
	/**
	 * Created lazily and cached. The button is disabled while a save runs, so clicks cannot start
	 * overlapping saves. The finally block re-enables it on the event dispatch thread, whether the
	 * save succeeded or threw.
	 */
	private JButton getSaveButton()
	{
		if (saveButton == null)
		{
			saveButton = new JButton("Save");
			saveButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					getSaveButton().setEnabled(false);
					new Thread() {
						public void run() {
					try
					{
						if (innerPanel != null)
						{
							final List<Result> r = new ArrayList<Result>();
							// Runs the feature again instead of reading the displayed tables.
							// saveReport is called right after execute returns, so only results
							// delivered through the callback before then reach the file.
							innerPanel.getFeature().execute(new Callback(){
								public void result(Result result) {
									r.add(result);										
								}});

							saveReport(r);
						}						
					}
					catch(Exception exception)
					{
						exception.printStackTrace();
					}
					finally
					{
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								getSaveButton().setEnabled(true);
							}});
					}
						}
					}.start();
				}});
		}
		return saveButton;
	}
	
	/**
	 * Builds a name of the form EDR_, an optional VIN part, then a timestamp and .slk, and writes
	 * the file in the snapshots path. The file holds vehicle info, one threshold row, and a block
	 * for each result. Any exception is logged. The finally block closes the stream and reports
	 * the path.
	 */
	protected void saveReport(List<Result> result) 
    {    	    	
		File file = null;
		SLKStream sylk = null;
		
        try {
        	StringBuilder fileName = new StringBuilder();
        	fileName.append("EDR_");        	        
        	if (innerPanel.getEngine() != null)
        	{
        		String vin = innerPanel.getEngine().getVin();
        		if (vin != null)
        		{
        			// Each character that is not an uppercase letter or digit becomes an
        			// underscore. For a 17-character VIN, substring(9) keeps the last 8
        			// characters, indices 9 through 16.
        			vin = vin.replaceAll("[^A-Z0-9]", "_");
        			if (vin.length() == 17)
        				fileName.append(vin.substring(9) + "_");
        			else
        				fileName.append(vin + "_");
        		}
        	}
        	
        	// Including milliseconds in the timestamp gives distinct names to saves made within
        	// the same second.
        	DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
            fileName.append(DATE_FORMAT.format(new Date()));            
            fileName.append(".slk");
        	
            String fname_fullPath = SSignalRecorder.getSnapshotsPath() + File.separator + fileName;

	        file = new File(fname_fullPath);	
	        FileOutputStream fout = new FileOutputStream(file);
	        sylk = new SLKStream(fout);
	        
			int row = 1;
			// writeVehicleInfo returns the next row to use, and every block below continues from
			// it.
			row = VehicleReportDataExporter.writeVehicleInfo(sylk, innerPanel.getEngine(), row);

    		sylk.format(1, row, new SLKFormat().width(1, 1, 10));
    		sylk.format(2, row, new SLKFormat().width(2, 2, 20));
    		sylk.format(3, row, new SLKFormat().width(3, 3, 25));
	        {
		        EDRFeature f = innerPanel.feature;
		        SParameter p = f.getHardBreakThresholdParameter();
		        // Steps back one row, so the threshold parameter goes on the row just before the
		        // one writeVehicleInfo returned; the row++ at the end of this block moves forward
		        // again.
		        row--;
		        
		        p.getValue();	
		        String breakThString = p.getName();
				sylk.print(1, row, breakThString);
				sylk.format(3, row, numberFormat);
				sylk.print(3, row, GlobalRenderer.getDisplayValue(p));
				
				// The unit is printed only when the parameter has a display unit, converted to the
				// current UOM system.
				IUnit displayUOM = p.getValueInfo().getDisplayUnit();
				if (displayUOM != null)
					sylk.print(4, row, displayUOM.getDisplayUnit(Blue.getInstance().getUOMSystem()).toString());			
				row++;
	        }
			
			for (EDRFeature.Result r : result)
			{
				// Results with no freeze-frame signals write nothing; only the two-row gap at the
				// end of the loop is added.
				if(r.freezeframe.size()!=0)
				{
					int timestamp = 0;
					// Pre-event labels count down. The header puts pre.size() + 1 in column 3, and
					// the sample loop then starts at column 3. With 3 snapshots, the loop prints
					// 3, 2 and 1 across columns 3 to 5, matching the panel's column labels.
					timestamp = r.pre.size() + 1;
			        int column = 1;
			        int headerRow = 0; 
			        
			        
			        // Draws a shaded band across columns 1 to 107 to separate one result from the
			        // next.
			        for (column=1; column<=107; column++)
			        {
			        	sylk.format(column, row, shadedFormat);
			        	sylk.print(column, row, "");
			        }
					row = row + 2;
					column= 1;	
					sylk.format(column, row, titleFormat);
					sylk.print(column, row++, r.name);
			        headerRow = row;
					sylk.format(column, row, boldFormat);
					sylk.print(column, row, preEventDataTitle + " (seconds)");						
					sylk.format(column + 2, row, boldIntegerFormat);
					sylk.print(column + 2, row++, timestamp--);
					
					
					// Signal names come from the first pre snapshot. If r.pre is empty, get(0)
					// throws, and the outer catch ends the whole report at this point.
					List<EDRSignal> signalNames = r.pre.get(0);
					for (EDRSignal s : signalNames)
						sylk.print(1, row++, s.name + " " + s.getDisplayUnitString());
						
			        column = column + 2;
					// Each snapshot fills one column. row is reset to headerRow every time, so all
					// columns line up with the names written in column 1. Afterward, row points
					// just below the last signal.
					for (List<EDRSignal> samples : r.pre)
					{
						row = headerRow;
				        sylk.format(column, row, boldIntegerFormat);
				        sylk.print(column, row++, timestamp--);
				        for (EDRSignal s :  samples)
						{
				        	sylk.format(column, row, numberFormat);
				        	sylk.format(column, row, new SLKFormat().width(column, column, 20));
				        	sylk.print(column, row++, s.getDisplayValue());
				        }
						column++;
					}
					row++;					
					timestamp = r.pre.size() + 1;
					column = 1;
			        headerRow = row;
					sylk.format(column, row, boldFormat);
					// Same layout as the block above, except that the cells hold getGraphableValue
					// instead of the display value.
					sylk.print(column, row, graphablePreEventDataTitle + " (seconds)");						
					sylk.format(column + 2, row, boldIntegerFormat);
					sylk.print(column + 2, row++, timestamp--);
					signalNames = r.pre.get(0);
					for (EDRSignal s : signalNames)
						sylk.print(1, row++, s.name + " " + s.getDisplayUnitString());
						
			        column = column + 2;
					for (List<EDRSignal> samples : r.pre)
					{
						row = headerRow;
				        sylk.format(column, row, boldIntegerFormat);
				        sylk.print(column, row++, timestamp--);
				        for (EDRSignal s :  samples)
						{
				        	sylk.format(column, row, numberFormat);
				        	sylk.format(column, row, new SLKFormat().width(column, column, 20));
				        	sylk.print(column, row++, s.getGraphableValue());
				        }
						column++;
					}
					
		        
					row++;
			        // The Value and Units headers are localized through messages, and the
			        // freeze-frame rows below use columns 1, 3 and 4.
			        sylk.format(1, row, boldFormat);
			        sylk.print(1, row, eventDataTitle);
			        sylk.format(3, row, boldFormat);
			        sylk.print(3, row, messages.msg("Global.value"));
			        sylk.format(4, row, boldFormat);
			        sylk.print(4, row++, messages.msg("Global.units"));
				
					for (EDRSignal s : r.freezeframe)
					{
				        sylk.print(1, row, s.name);				        
				        sylk.format(3, row, numberFormat);
				        sylk.print(3, row, s.getDisplayValue());
				        sylk.print(4, row++, s.getDisplayUnitString());
				    }
			        
			        sylk.format(1, row, boldFormat);
			        sylk.print(1, row++, "");
		        
					row++;
					timestamp = 2;
					column = 1;
					
					
					timestamp = 0;
					column = 1;
					headerRow = 0; 
			        headerRow = row;
					sylk.format(column, row, boldFormat);
					sylk.print(column, row, postEventDataTitle + " (seconds)");						
					sylk.format(column + 2, row, boldIntegerFormat);
					// Post-event labels count up. The header prints 0 in column 3, and the loop
					// then prints 1, 2 and so on from column 3, matching the panel's column
					// labels.
					sylk.print(column + 2, row++, timestamp++);
					
					// Unlike the pre block, an empty post list is allowed: no name rows are
					// written, and the loop adds no columns.
					signalNames = r.post.isEmpty() ? new ArrayList<EDRSignal>() : r.post.get(0);
					for (EDRSignal s : signalNames)
						sylk.print(1, row++, s.name + " " + s.getDisplayUnitString());
					
			        column = column + 2;
					for (List<EDRSignal> samples : r.post)
					{
						row = headerRow;
				        sylk.format(column, row, boldIntegerFormat);
				        sylk.print(column, row++, timestamp++);
				        for (EDRSignal s : samples)
				        {
				        	sylk.format(column, row, numberFormat);
				        	sylk.format(column, row, new SLKFormat().width(column, column, 20));
				        	sylk.print(column, row++, s.getDisplayValue());
				        }
						column++;
					}
					row++;
					timestamp = 0;
					column = 1;
			        headerRow = row;
					sylk.format(column, row, boldFormat);
					sylk.print(column, row, graphablePostEventDataTitle + " (seconds)");						
					sylk.format(column + 2, row, boldIntegerFormat);
					sylk.print(column + 2, row++, timestamp++);
					
					signalNames = r.post.isEmpty() ? new ArrayList<EDRSignal>() : r.post.get(0);
					for (EDRSignal s : signalNames)
						sylk.print(1, row++, s.name + " " + s.getDisplayUnitString());
					
			        column = column + 2;
					for (List<EDRSignal> samples : r.post)
					{
						row = headerRow;
				        sylk.format(column, row, boldIntegerFormat);
				        sylk.print(column, row++, timestamp++);
				        for (EDRSignal s : samples)
				        {
				        	sylk.format(column, row, numberFormat);
				        	sylk.format(column, row, new SLKFormat().width(column, column, 20));
				        	sylk.print(column, row++, s.getGraphableValue());
				        }
						column++;
					}
				}
				// Leaves a two-row gap before the next result, including after results that were
				// skipped.
				row = row + 2;
			}
        } catch (Exception fx) {
            // Logged with an empty message. Anything already printed stays in the file, because
            // the stream is still closed below.
            logger.warn("", fx);
        } finally {
        	if (sylk != null)
        		sylk.close();
        	// The finished message appears whenever the File object was created, even if a later
        	// write threw.
        	if (file != null)
        		SSignalRecorder.getInstance().displayRecordingFinishedMessage(file.getAbsolutePath());    
        }
    }
	
	/**
	 * Lazily built and cached. Refresh calls update from the action listener, which runs on the
	 * event dispatch thread, so verifySwing passes.
	 */
	public JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttonPanel.add(getSaveButton());
			JButton resetButton = new JButton("Refresh");
			resetButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					innerPanel.update();
				}
			});
			buttonPanel.add(resetButton);
		}
		return buttonPanel;
	}

	
	public static Border createBorder() {
		return BorderFactory.createEmptyBorder(5, 5, 5, 5);
	}

	
	/**
	 * Numbers are right aligned and shown with two decimals, for example 3.14159 as "3.14"; other
	 * values are left aligned and unchanged. Alignment is set on every call, because
	 * DefaultTableCellRenderer reuses one component for every cell it draws.
	 */
	static class NumberCellRenderer extends DefaultTableCellRenderer {
		static DecimalFormat decimalFormat = new DecimalFormat("0.00");
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			boolean isNum = value instanceof Number;
			
			if (isNum)
			{
				setHorizontalAlignment(RIGHT);
				value = decimalFormat.format(((Number)value).doubleValue());
			}
			else
			{				
				setHorizontalAlignment(LEFT);
			}
			
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
					row, column);
		}
		
	
	}

}
