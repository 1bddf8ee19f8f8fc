/*
 * Drives parameter programming from the user interface. It asks the engine to program and reads
 * only the first answer. On failure it either collects the customer password, for engines that
 * accept one, or shows every answer and asks whether to retry, looping until success or until the
 * user stops.
 */
package itec.v.elec;

import com.torriza.vei.vehicle.SResponse;
import com.torriza.vei.vehicle.elec.SParameter;

import itec.util.Messages;
import itec.util.ProgressListener;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.nav.ITorrizaEngine;

import java.awt.Component;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Programming parameters into an engine with the user at hand.
 */
public final class SParameters {

	/**
	 * Texts for the dialogs, from the message bundle in the package that Resources marks.
	 */
	private static final Messages messages = Messages.getMessages(Resources.class);

	private SParameters() {
	}

	/**
	 * Programs parameters until the engine accepts them or the user gives up. When the engine
	 * answers code 1 it wants the customer password: the user is asked for it and programming runs
	 * again. Any other failure shows the engine's messages and offers another try.
	 *
	 * @param parameters the parameters to program, or null for every dirty parameter
	 * @param parent the component dialogs belong to
	 * @param showSuccess whether to tell the user when programming succeeded
	 * @param progress told of the progress; may be null
	 * @return true when programming succeeded
	 */
	public static boolean programParameterLoop(SEngine engine, List<? extends SParameter> parameters, Component parent,
			boolean showSuccess, ProgressListener progress) {
		// Each pass programs again from the start; only success, a cancelled password dialog or a
		// No to the retry question leave the loop.
		while (true) {
			List<? extends SResponse> responses = parameters == null ? engine.programParameters(progress)
					: engine.programParameters(parameters, progress);
			// An empty answer list counts as a failure, and the failure dialog then shows no text
			// from the engine.
			SResponse first = responses.isEmpty() ? null : responses.get(0);
			if (first != null && first.isSuccess()) {
				if (showSuccess) {
					JOptionPane.showMessageDialog(parent, messages.msg("SParameters.programming_success"),
							messages.msg("SParameters.programming_success_title"), JOptionPane.INFORMATION_MESSAGE);
				}
				return true;
			}
			// Code 1 leads to the password prompt only for an ITorrizaEngine; any other engine
			// answering 1 falls through to the failure dialog.
			if (first != null && first.getCode() == 1 && engine instanceof ITorrizaEngine) {
				JPasswordField field = new JPasswordField(8);
				Object[] fields = { messages.msg("SParameters.customer_password"), field };
				// Cancel, closing the dialog or an empty password ends programming with false;
				// otherwise the password goes to the engine and the loop programs again.
				if (JOptionPane.showConfirmDialog(parent, fields, messages.msg("SParameters.customer_password_needed"),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION
						|| field.getPassword().length == 0) {
					return false;
				}
				((ITorrizaEngine) engine).setCustomerPassword(new String(field.getPassword()));
				continue;
			}
			// Joins every answer's message, one per line; answers "A" and "B" give the dialog
			// "A\nB".
			StringBuilder sb = new StringBuilder();
			for (SResponse r : responses) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(r.getMessage());
			}
			// Yes goes round again; No or closing the dialog gives false.
			if (JOptionPane.showConfirmDialog(parent, messages.msg("SParameters.programming_failure", sb),
					messages.msg("SParameters.programming_failure_title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return false;
			}
		}
	}

	/** As programParameterLoop, with no progress reports. */
	public static boolean programParametersLoop(SEngine engine, List<? extends SParameter> parameters, Component parent,
			boolean showSuccess) {
		return programParameterLoop(engine, parameters, parent, showSuccess, null);
	}
}
