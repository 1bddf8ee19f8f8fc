/*
 * Shows a read-only HTML summary of a WAC data file in a dialog and lets the user print it. The
 * constructor builds the report text once through createReport, which writes a details table, then
 * a modules table and a keystrokes table, producing every data row with appendTableRow. The print
 * action takes its Printable from the same editor pane, so the printout follows what is displayed,
 * and it runs the print job on a SwingWorker while the button is disabled and relabelled.
 */
package com.torriza.vei.blue.ui;

import com.torriza.vei.blue.Resources;
import com.torriza.vei.blue.wac.WacDataFile;

import itec.util.Messages;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Display WAC content in html format and provide ability to print.
 *
 */
public class WacDialog extends JDialog {
	private static final Messages messages = Messages.getMessages(Resources.class);
	private static final Logger log = Logger.getLogger(WacDialog.class);
	/**
	 * Timestamps render as two-digit month and day, four-digit year and a 12-hour clock with an
	 * AM/PM marker; this one formatter is shared by every report.
	 */
	private static final DateFormat timestampFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");

	private final JEditorPane reportPane;

	public WacDialog(Window window, String id, WacDataFile wacDataFile) {
		super(window, messages.msg("WacDialog.title"));

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// The size is fixed at 500 by 600 pixels and is not recomputed from the content.
		setSize(500, 600);

		JPanel controlsPanel = new JPanel();
		// printAction is declared further down, but instance field initializers run before the
		// constructor body, so it is already set when the button is built here.
		controlsPanel.add(new JButton(printAction));

		// The HTML content type makes the pane render the markup rather than show it as plain
		// text; the print action later reads this same pane.
		reportPane = new JEditorPane("text/html", createReport(id, wacDataFile));
		reportPane.setEditable(false);

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(controlsPanel, BorderLayout.SOUTH);
		panel.add(new JScrollPane(reportPane), BorderLayout.CENTER);

		setContentPane(panel);
	}

	/**
	 * Create a WAC report to be displayed in an html panel that can also be printed.
	 *
	 * @param id
	 * @param wacDataFile
	 */
	private static String createReport(String id, WacDataFile wacDataFile) {
		StringBuilder text = new StringBuilder();
		text.append("<html>");
		text.append("<body>");
		text.append("<h2>" + messages.msg("WacDialog.details") + "</h2>");
		// This div stays open until the end of the report and wraps all three tables.
		text.append("<div>");
		text.append("<table border='0'>");
		appendTableRow(text, messages.msg("WacDialog.pvc_id"), id);
		appendTableRow(text, messages.msg("WacDialog.file_timestamp"), timestampFormat.format(wacDataFile.getTimestamp().getTime()));
		appendTableRow(text, messages.msg("WacDialog.pvc"), wacDataFile.getWac());
		// Account and location are joined by plain string concatenation, so a null part shows as
		// the text null, unlike appendTableRow, which blanks only a null cell value; for example
		// account 123 with no location shows 123-null.
		appendTableRow(text, messages.msg("WacDialog.dealer_account"), wacDataFile.getUser().getDealerAccount() + "-" + wacDataFile.getUser().getDealerLocation());
		appendTableRow(text, messages.msg("WacDialog.tech_id"), wacDataFile.getUser().getLogin());
		appendTableRow(text, messages.msg("WacDialog.vin"), wacDataFile.getVehicle().getVin());
		appendTableRow(text, messages.msg("WacDialog.chassis_number"), wacDataFile.getVehicle().getChassis());
		appendTableRow(text, messages.msg("WacDialog.mileage"), wacDataFile.getVehicle().getMileage());
		appendTableRow(text, messages.msg("WacDialog.engine_serial_number"), wacDataFile.getVehicle().getEngineSerialNumber());
		appendTableRow(text, messages.msg("WacDialog.tool_id"), wacDataFile.getUpdateInfo().getToolId());
		appendTableRow(text, messages.msg("WacDialog.update_start_time"), timestampFormat.format(wacDataFile.getUpdateInfo().getStart().getTime()));
		appendTableRow(text, messages.msg("WacDialog.update_completed_time"), timestampFormat.format(wacDataFile.getUpdateInfo().getEnd().getTime()));
		text.append("</table>");
		text.append("<h3>" + messages.msg("WacDialog.modules") + "</h3>");
		text.append("<div>");
		text.append("<table cellspacing='1' rules='all' border='1' style='border-collapse:collapse;'>");
		// The header has five columns, and each module row below must pass its values in this same
		// order: module, calibration type, status, old and new calibration.
		text.append("<tr><th>" + messages.msg("WacDialog.module") + "</th><th>" + messages.msg("WacDialog.cal_type") + "</th><th>" + messages.msg("WacDialog.status") + "</th><th>" + messages.msg("WacDialog.old_cal") + "</th><th>" + messages.msg("WacDialog.new_cal") + "</th></tr>");
		for (WacDataFile.WacModule m : wacDataFile.getUpdatedModules()) {
			appendTableRow(text, m.getModuleType(), m.getCalibrationType(), m.getStatus(), m.getOldCalibration(), m.getNewCalibration());
		}
		text.append("</table>");
		text.append("</div>");

		text.append("<h3>" + messages.msg("WacDialog.keystrokes") + "</h3>");
		text.append("<div>");
		text.append("<table cellspacing='1' rules='all' border='1' style='border-collapse:collapse;'>");
		text.append("<tr><th>" + messages.msg("WacDialog.time") + "</th><th>" + messages.msg("WacDialog.type") + "</th></tr>");
		for (WacDataFile.KeyStroke k : wacDataFile.getKeyStrokes()) {
			// Each keystroke row has two cells, its formatted time and its type, matching the two
			// headers above.
			appendTableRow(text, timestampFormat.format(k.getTimestamp().getTime()), k.getKeyStrokeType());
		}
		text.append("</table>");
		text.append("</div>");
		text.append("</div>");
		text.append("<br>");
		text.append("</body>");
		text.append("</html>");

		return text.toString();
	}

	/**
	 * Helper method to append a row with data to the given html text
	 *
	 * @param builder
	 * @param objects object data to append to the row
	 */
	private static void appendTableRow(StringBuilder builder, Object... objects) {
		// One cell is written per argument, in the order given; a null argument becomes an empty
		// cell, any other uses toString, and a call with no values writes an empty row.
		builder.append("<tr>");
		for (Object object : objects) {
			builder.append("<td>");
			builder.append(object == null ? "" : object.toString());
			builder.append("</td>");
		}
		builder.append("</tr>");
	}

	private final Action printAction = new AbstractAction(messages.msg("WacDialog.print")) {
		public void actionPerformed(ActionEvent e) {
			final PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setJobName(getTitle());
			// Null header and footer formats make the printed pages carry no header or footer.
			printerJob.setPrintable(reportPane.getPrintable(null, null));
			// printDialog returns false when the user cancels, and then nothing is printed.
			if (printerJob.printDialog()) {
				// The action is disabled and relabelled before the worker starts, so another job
				// cannot be started while one runs; done puts both back.
				setEnabled(false);
				putValue(NAME, messages.msg("WacDialog.printing"));
				new SwingWorker<Void, Void>() {
					@Override
					protected Void doInBackground() throws Exception {
						// Printing runs off the event dispatch thread, which keeps the dialog
						// responsive while pages are produced.
						printerJob.print();
						return null;
					}

					@Override
					public void done() {
						// get rethrows any failure from doInBackground, so this one catch turns
						// every print error into a log entry and an error dialog, and the finally
						// restores the button whether or not printing worked.
						try {
							get();
						} catch (Throwable t) {
							log.error("Error printing WAC report.", t);
							JOptionPane.showMessageDialog(WacDialog.this, messages.msg("WacDialog.error_printing_message"), messages.msg("WacDialog.error_printing_title"), JOptionPane.ERROR_MESSAGE);
						} finally {
							setEnabled(true);
							putValue(NAME, messages.msg("WacDialog.print"));
						}
					}
				}.execute();
			}
		}
	};
}
