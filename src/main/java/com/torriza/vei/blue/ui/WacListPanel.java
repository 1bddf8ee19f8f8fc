/*
 * Lists stored WAC requests in a sortable table and offers view, delete and process actions on
 * them. The table model holds the current request list; updateData reloads it from the
 * WacProcessor singleton on a background thread and swaps it in on the event dispatch thread, and
 * it runs at construction, after a confirmed delete and after processing. View and double-click
 * open a WacDialog for the selected row after mapping the sorted view row back to a model row.
 * Process runs WacProcessor.process on its own thread with a progress monitor.
 */
package com.torriza.vei.blue.ui;

import com.torriza.serviceframework.sessions.SFTableElement;
import com.torriza.vei.blue.Resources;
import com.torriza.vei.blue.wac.WacProcessor;
import com.torriza.vei.blue.wac.WacRequest;

import itec.swing.ITECAbstractTableModel;
import itec.swing.LSTableModel;
import itec.swing.ProgressListenerMonitor;
import itec.swing.SortedTable;
import itec.util.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class WacListPanel extends JPanel {
	private static final Messages messages = Messages.getMessages(Resources.class);
	private static final Logger log = Logger.getLogger(WacListPanel.class);
	private static final DateFormat timestampFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");

	private WacListTableModel tableModel = new WacListTableModel();

	public WacListPanel() {
		super(new BorderLayout());
		final SortedTable table = new SortedTable();
		table.setName(this.getClass(), messages.msg("WacListPanel.WAC_Requests"));
		table.setModel(tableModel);
		table.setBasePreferences(new SFTableElement());
		// Widths are keyed by enum ordinal, which equals the model's column index because the
		// model indexes Columns.values() by column number.
		table.setPreferredCharWidth(WacListTableModel.Columns.ID.ordinal(), 8);
		table.setPreferredCharWidth(WacListTableModel.Columns.VIN.ordinal(), 17);
		table.setPreferredCharWidth(WacListTableModel.Columns.WAC.ordinal(), 20);
		table.setPreferredCharWidth(WacListTableModel.Columns.WHO.ordinal(), 20);
		table.setPreferredCharWidth(WacListTableModel.Columns.DATE.ordinal(), 20);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a double-click opens the dialog; a single click just selects.
				if (e.getClickCount() == 2) {
					displaySelectedWac(tableModel, table);
				}
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		final AbstractAction viewAction = new AbstractAction(messages.msg("WacListPanel.view")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				displaySelectedWac(tableModel, table);
			}
		};
		controls.add(new JButton(viewAction));

		final AbstractAction deleteAction = new AbstractAction(messages.msg("WacListPanel.delete")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = table.getSelectedRow();
				if (row < 0)
					return;
				// The selected row is in sorted view order; getUnsortedRow maps it back to the
				// index in the model's list, otherwise a sorted table would act on a different
				// request.
				WacRequest wac = tableModel.requests.get(table.getUnsortedRow(row));
				// The prompt names the request's WAC value, and only a Yes answer deletes and
				// reloads.
				if (JOptionPane.showConfirmDialog(WacListPanel.this, messages.msg("WacListPanel.areYouSure", wac.getWacDataFile().getWac()), "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					WacProcessor.getInstance().delete(wac);
					updateData();
				}
			}
		};
		controls.add(new JButton(deleteAction));

		final AbstractAction processAction = new AbstractAction(messages.msg("WacListPanel.process")) {
			public void actionPerformed(ActionEvent e) {
				// Processing runs on its own thread, named from the panel's component name
				// followed by process.
				new Thread(getName() + "process") {
					public void run() {
						ProgressListenerMonitor pl = new ProgressListenerMonitor(WacListPanel.this, messages.msg("WacListPanel.process"));
						try {
							WacProcessor.getInstance().process(pl);
						} catch (IOException e1) {
							log.fatal("failed to process WAC request", e1);
							JOptionPane.showMessageDialog(WacListPanel.this, messages.msg("WacListPanel.failed_to_process"), messages.msg("WacListPanel.failed_to_process_title"), JOptionPane.ERROR_MESSAGE);
						} finally {
							// The table is reloaded and the monitor closed whether processing
							// succeeded or failed.
							updateData();
							pl.close();
						}
					}
				}.start();
			}
		};
		controls.add(new JButton(processAction));

		add(controls, BorderLayout.SOUTH);

		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// View and delete act on one request, so both are enabled only when exactly one
				// row is selected.
				boolean enable = table.getSelectedRowCount() == 1;
				deleteAction.setEnabled(enable);
				viewAction.setEnabled(enable);
			}
		});

		// The table stays empty until this first background load delivers its list.
		updateData();
	}

	private void updateData() {
		// Requests are fetched off the event dispatch thread. The list is replaced and the model
		// notified on that thread, so the table never reads a list it has not been told about.
		new Thread() {
			public void run() {
				final List<WacRequest> loaded = WacProcessor.getInstance().getRequests();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						tableModel.requests = loaded;
						tableModel.fireTableDataChanged();
					}
				});
			}
		}.start();
	}

	/**
	 * With no selection nothing happens; the dialog is modeless, so setVisible returns at once and
	 * several dialogs can be open.
	 */
	private void displaySelectedWac(WacListTableModel tableModel, final SortedTable table) {
		int row = table.getSelectedRow();
		if (row >= 0) {
			WacRequest wac = tableModel.requests.get(table.getUnsortedRow(row));
			new WacDialog(SwingUtilities.getWindowAncestor(WacListPanel.this), wac.getId(), wac.getWacDataFile()).setVisible(true);
		}
	}

	/**
	 * Table model for requests table.
	 */
	private static class WacListTableModel extends ITECAbstractTableModel implements LSTableModel {
		private static final Messages messages = Messages.getMessages(Resources.class);

		/**
		 * Starts as an empty list so the row count is zero before the first load; updateData
		 * replaces the reference rather than changing the list.
		 */
		private List<WacRequest> requests = Collections.emptyList();

		@Override
		public int getRowCount() {
			return requests.size();
		}

		@Override
		public int getColumnCount() {
			// Column count and order follow the enum's declaration order, so reordering the
			// constants reorders the columns and changes the ordinals used for widths.
			return Columns.values().length;
		}

		@Override
		public String getColumnName(int column) {
			return Columns.values()[column].name;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return Columns.values()[columnIndex].getValue(requests.get(rowIndex));
		}

		public static enum Columns {
			VIN(messages.msg("WacListPanel.VIN")) {
				Object getValue(WacRequest wac) {
					return wac.getWacDataFile().getVehicle().getVin();
				}
			},
			ID(messages.msg("WacListPanel.id")) {
				Object getValue(WacRequest wac) {
					return wac.getId();
				}
			},
			WAC(messages.msg("WacListPanel.wac")) {
				Object getValue(WacRequest wac) {
					return wac.getWacDataFile().getWac();
				}
			},
			DATE(messages.msg("WacListPanel.when")) {
				Object getValue(WacRequest wac) {
					// The cell holds the formatted text in the panel's shared pattern, not the
					// timestamp object.
					return timestampFormat.format(wac.getWacDataFile().getTimestamp().getTime());
				}
			},
			WHO(messages.msg("WacListPanel.who")) {
				Object getValue(WacRequest wac) {
					return wac.getWacDataFile().getUser().getLogin();
				}
			}, ;

			/**
			 * Header labels are looked up from the messages once, when the enum is initialized.
			 */
			public final String name;

			Columns(String n) {
				this.name = n;
			}

			abstract Object getValue(WacRequest wac);
		}
	}
}
