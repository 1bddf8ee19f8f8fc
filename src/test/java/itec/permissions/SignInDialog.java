/*
 * Polls up to 200 times at 50 ms for a showing dialog that has a default button, then on the event
 * thread types the name and password into its fields and clicks that button.
 */
package itec.permissions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Answers the sign-in dialog as a user would: types the name and password and signs in. */
public class SignInDialog {
	public static void answer(final String user, final String password) throws Exception {
		JDialog dialog = null;
		// When several dialogs qualify in one pass, the last one listed by Window.getWindows is
		// used.
		for (int i = 0; i < 200 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getRootPane().getDefaultButton() != null)
					dialog = (JDialog) w;
		}
		final JDialog d = dialog;
		SwingUtilities.invokeAndWait(() -> {
			JTextField[] fields = new JTextField[2];
			find(d.getContentPane(), fields);
			fields[0].setText(user);
			fields[1].setText(password);
			d.getRootPane().getDefaultButton().doClick();
		});
	}

	/**
	 * JPasswordField is tested before JTextField because it extends it; buttons are not searched,
	 * and a later field of either kind replaces an earlier one.
	 */
	private static void find(Container c, JTextField[] fields) {
		for (Component k : c.getComponents()) {
			if (k instanceof JPasswordField)
				fields[1] = (JTextField) k;
			else if (k instanceof JTextField)
				fields[0] = (JTextField) k;
			else if (k instanceof Container && !(k instanceof AbstractButton))
				find((Container) k, fields);
		}
	}
}
