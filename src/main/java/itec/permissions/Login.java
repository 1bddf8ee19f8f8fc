/*
 * Shows a modal sign-in dialog and checks the typed user and password with HTTP basic
 * authentication against the site URL, or against the locally stored users when that request
 * throws an IOException. authenticate blocks until the dialog is disposed. Sign in stores the
 * outcome of check in the shared result field before closing the dialog, while Cancel, the close
 * box and closeAuthenticatorDialog leave their own outcome there. The PermissionSet passed to
 * processHttpResponse or setUsername is the one getLoginPermissions returns.
 */
package itec.permissions;

import itec.biz.dlb.AbstractAccess;
import itec.util.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Signs the user in against the site's sign-in server, falling back to the users stored on this
 * machine when the server can't be reached. The server is asked with HTTP basic authentication;
 * it answers 200 with the user's roles, 401 for a wrong user or password and 403 for an expired
 * password.
 */
public abstract class Login {

	/** The outcome of one sign-in. */
	public enum AuthenticationResult {
		AUTHENTICATED,
		/**
		 * Set only by closeAuthenticatorDialog, for the listeners of the extra buttons.
		 */
		AUTHENTICATION_DISMISSED_WITH_ADDITIONAL_BUTTON,
		EXPIRED_PASSWORD,
		/**
		 * The server could not be reached and AbstractAccess.allUsers() returned no users, so
		 * there was nothing to check against.
		 */
		OFFLINE_NO_USERS_IN_LOCALDB,
		/**
		 * Any server answer other than 200 or 403, or a failed check against the stored users.
		 */
		AUTHENTICATION_FAILED,
		/**
		 * Given for an empty user name, and when the server answered 200 but processHttpResponse
		 * returned false.
		 */
		AUTHENTICATION_INVALID,
		/**
		 * The starting value of each authenticate call, kept when the dialog closes without Sign
		 * in.
		 */
		AUTHENTICATION_CANCELED
	}

	static final Log logger = LogFactory.getLog(Login.class);
	private static final Messages msg = Messages.getMessages(Resources.class);

	private final PermissionSet permissions;
	private final URL site;
	/**
	 * Starts empty, so authenticate adds only Sign in and Cancel unless setExtraButtons was called
	 * first.
	 */
	private Collection<JButton> extraButtons = new ArrayList<JButton>();
	private JDialog dialog;
	private AuthenticationResult result;

	protected Login(PermissionSet permissions, URL site) {
		this.permissions = permissions;
		this.site = site;
	}

	/** Buttons shown beside Sign in and Cancel; one that closes the dialog dismisses the sign-in. */
	public void setExtraButtons(Collection<JButton> buttons) {
		extraButtons = buttons;
	}

	public PermissionSet getLoginPermissions() {
		return permissions;
	}

	public String getUserName() {
		return permissions.getUsername();
	}

	/**
	 * Shows the sign-in dialog until the user signs in, cancels or presses one of the extra
	 * buttons.
	 */
	public AuthenticationResult authenticate() {
		// Reset on every call, so a dialog closed by Cancel or the close box reports a cancel
		// rather than the outcome of an earlier call.
		result = AuthenticationResult.AUTHENTICATION_CANCELED;
		final JTextField user = new JTextField(20);
		final JPasswordField password = new JPasswordField(20);
		dialog = new JDialog((java.awt.Frame) null, msg.msg("Login.title", site.getHost()), true);
		JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel(msg.msg("Login.user")));
		fields.add(user);
		fields.add(new JLabel(msg.msg("Login.password")));
		fields.add(password);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton signIn = new JButton(msg.msg("Login.sign_in"));
		signIn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The name is trimmed, so a name of only blanks counts as empty. check runs before
				// closeDialog, so result is already set when setVisible returns.
				result = check(user.getText().trim(), password.getPassword());
				closeDialog();
			}
		});
		JButton cancel = new JButton(msg.msg("Login.cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog();
			}
		});
		buttons.add(signIn);
		for (JButton b : extraButtons) {
			buttons.add(b);
		}
		buttons.add(cancel);
		dialog.getContentPane().add(fields, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter in either field presses Sign in.
		dialog.getRootPane().setDefaultButton(signIn);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		// The dialog is modal, so this returns only after something has disposed of it.
		dialog.setVisible(true);
		return result;
	}

	/** Closes the sign-in dialog because one of the extra buttons was pressed. */
	public void closeAuthenticatorDialog() {
		result = AuthenticationResult.AUTHENTICATION_DISMISSED_WITH_ADDITIONAL_BUTTON;
		closeDialog();
	}

	private void closeDialog() {
		if (dialog != null) {
			dialog.dispose();
		}
	}

	/** Signs in with the server, or with the stored users when the server can't be reached. */
	private AuthenticationResult check(String user, char[] password) {
		// Empty user names are refused before any request is made.
		if (user.length() == 0) {
			return AuthenticationResult.AUTHENTICATION_INVALID;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) site.openConnection();
			// The header is Basic followed by the Base64 of user:password in UTF-8; for example,
			// user ann with password pw sends the encoding of ann:pw.
			String credentials = user + ":" + new String(password);
			conn.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				return permissions.processHttpResponse(conn, null, password)
						? AuthenticationResult.AUTHENTICATED : AuthenticationResult.AUTHENTICATION_INVALID;
			}
			// 403 means an expired password; 401 and every other code, server errors included,
			// count as a failed sign-in.
			return code == HttpURLConnection.HTTP_FORBIDDEN
					? AuthenticationResult.EXPIRED_PASSWORD : AuthenticationResult.AUTHENTICATION_FAILED;
		} catch (IOException e) {
			logger.info("Sign-in server not reached, using the stored users: " + e);
			// A database without users can't sign anyone in offline, and this is reported apart
			// from a wrong password.
			if (AbstractAccess.allUsers().length == 0) {
				return AuthenticationResult.OFFLINE_NO_USERS_IN_LOCALDB;
			}
			return permissions.setUsername(user, password)
					? AuthenticationResult.AUTHENTICATED : AuthenticationResult.AUTHENTICATION_FAILED;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
