/*
 * Runs the startup login for the application. authenticate shows the inherited login dialog only
 * when the stored online mode is on and the caller asks for user authentication. It then handles
 * the result in loginFaliureAction, records whether the user is logged in, and uses the ENGINE
 * level of the returned permissions to decide whether to stay online. Online mode is saved in user
 * Preferences, so it carries over between runs. Whenever login is skipped or fails in a
 * recoverable way, the BlueAccess drops back to logged-out permissions. Some outcomes end the
 * process through System.exit.
 */
package itec.biz.access;

import com.torriza.vei.blue.Resources;
import com.torriza.vei.permission.Access;

import itec.blue.Blue;
import itec.permissions.Login;
import itec.swing.ITECOptionPane;
import itec.util.ApplicationPackage;
import itec.util.Messages;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Class is used to establish Blue specific startup requirements for
 * authenticating the user. Also calls on provided classes to set the
 * appropriate permissions.
 */
public class BlueConnectionCheck extends Login {

	/**
	 * Creates the connection check.
	 * <p>
	 * When the login screen is not used it is recommended to use 
	 * setExitOnCancel.
	 * </p>
	 * @param levelAccess object defining permissions for the level of access of user.
	 * @param site The base address of the server we are checking with.
	 */
	public BlueConnectionCheck(BlueAccess levelAccess, Frame dialogParent,
		URL site, URL passwordSite, ApplicationPackage startupApplicationPackage) {
		super(levelAccess, site);
		this.dialogParent = dialogParent;
		this.passwordSite = passwordSite;
		this.startupPackage = startupApplicationPackage;
		// The concrete BlueAccess is kept here because setLoggedOutPermissions and getPermissions
		// need that type.
		access=levelAccess;
		
		Collection<JButton> buttons = new ArrayList<JButton>();
		// Clicking this button gives logged-out permissions and closes the dialog. Without
		// diagnostics the list stays empty, but setExtraButtons still receives a non-null
		// collection.
		if ( startupApplicationPackage.allowsDiagnostics) {
			JButton diagButton = new JButton(messages.msg("BlueConnectionCheck.diagnostics"));
			diagButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setLoggedOutPermissions();
					closeAuthenticatorDialog();
				}
			});
			buttons.add(diagButton);
		}
		setExtraButtons(buttons);
	}

	private Frame getDialogParent() { return dialogParent; }
	private URL getPasswordSite() { return passwordSite; }

	private BlueAccess access;
	private ApplicationPackage startupPackage;
	private Frame dialogParent;
	private URL passwordSite;
	private static final Messages messages = Messages.getMessages(Resources.class);
	
	private boolean loggedIn = false;
	public boolean isLoggedIn() { return loggedIn; }

	private void setLoggedIn( boolean loggedIn ) {
		this.loggedIn = loggedIn;
	}
	
	/**
	 * Logout.
	 * <p>
	 * Logs out the user and returns the application to the default
	 * logged out permissions.
	 */
	public void logout() {
		setLoggedIn(false);
		setLoggedOutPermissions();
	}


	/**
	 * Outcomes are handled as follows. AUTHENTICATED and dismissal through the extra button do
	 * nothing. An expired password offers to open the password site. Offline with no local users
	 * falls back to logged-out permissions. A failed or invalid login either warns and continues
	 * logged out (when diagnostics are allowed) or exits.
	 */
	private void loginFaliureAction(AuthenticationResult mode) {
		switch (mode) {
		case AUTHENTICATED:
		case AUTHENTICATION_DISMISSED_WITH_ADDITIONAL_BUTTON:
			break;
		case EXPIRED_PASSWORD:
			int passOption = ITECOptionPane.showConfirmDialog(getDialogParent(), 
					startupPackage.expiredPasswordMessage,
					messages.msg("BlueConnectionCheck.authentication_title"), JOptionPane.YES_NO_OPTION);
			if (passOption == JOptionPane.YES_OPTION) {
				showDocument( getPasswordSite() );
			}
			break;
		case OFFLINE_NO_USERS_IN_LOCALDB:
			setLoggedOutPermissions();
			break;
		case AUTHENTICATION_FAILED:
		case AUTHENTICATION_INVALID:
			if (startupPackage.allowsDiagnostics) {
				ITECOptionPane.showMessageDialog(getDialogParent(), 
						messages.msg("BlueConnectionCheck.login1"), 
						messages.msg("BlueConnectionCheck.login_title"), JOptionPane.WARNING_MESSAGE);
				setLoggedOutPermissions();
			} else {
				ITECOptionPane.showMessageDialog(getDialogParent(), 
						messages.msg("BlueConnectionCheck.loginFailure"), 
						messages.msg("BlueConnectionCheck.login_title"), JOptionPane.WARNING_MESSAGE);
				// Ends the whole JVM with status 0, so nothing after authenticate runs.
				System.exit(0);
			}
			break;
		default:
			// Every remaining result ends the process only when setExitOnCancel(true) was called.
			// Otherwise it returns with permissions unchanged.
			if (isExitOnCancel()) {
				System.exit(0);
			}
		}
	}
	
	public void setLoggedOutPermissions() {
		access.setLoggedOutPermissions();
	}

	/**
	 * Authenticate against the remote server. <br>
	 * When online and hasUserAuthentication the login screen is shown. <br>
	 * @param hasUserAuthentication When false bypasses login screen
	 */
	public AuthenticationResult authenticate(boolean hasUserAuthentication) {
		AuthenticationResult ret = null;
		// Both conditions are needed. If either is false, no dialog is shown and the result is
		// reported as AUTHENTICATED with logged-out permissions. isLoggedIn is left as it was.
		if (getOnlineMode() && hasUserAuthentication) {
			ret = super.authenticate();

			loginFaliureAction(ret);
			setLoggedIn(ret == AuthenticationResult.AUTHENTICATED);

			// The level is read after the dialog has finished. A level of 0 switches offline
			// silently. A level of -1 switches offline and warns. A level of 3 keeps online mode
			// only if the login succeeded, so a failed login with a positive level still goes
			// offline.
			int accessLevel = getLoginPermissions().getLevel(Access.Family.ENGINE);
			if (accessLevel <= 0) {
				setOnlineMode(false);
				
				if (accessLevel < 0) {
					JOptionPane.showMessageDialog(null, messages.msg("BlueConnectionCheck.no_permissions"),
							messages.msg("BlueConnectionCheck.no_permissions_title"), 
							JOptionPane.OK_OPTION);
				}
			} else {
				setOnlineMode(isLoggedIn());
			}
		} else {
			//showing dialog not allowed
			access.setLoggedOutPermissions();
			ret = AuthenticationResult.AUTHENTICATED;
		}
		return ret;
	}
	public BlueAccess getPermissions() {
		return access;
	}


	/**
	 * The external open command is tried first, and waitFor blocks until that process exits. Exit
	 * code 0 means the URL was handled. Any exception or non-zero code falls through to the
	 * in-application HTML viewer.
	 */
	protected void showDocument(URL url) {
        try
        {
            Process p = Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \""+url+"\"");
            if (p.waitFor() == 0) {
                return;
            }
        } catch (Exception e) {
        }
        
        // Use internal documentation viewer
		JEditorPane htmlView = new JEditorPane();
		htmlView.setEditable(false);
		htmlView.setPreferredSize(new Dimension(800,800));
		htmlView.setContentType("text/html");

        try
        {
        	// The page is loaded before the frame is created, so an IOException leaves no empty
        	// window. The failure is then dropped without a message.
        	htmlView.setPage(url);
			JFrame htmlFrame = new JFrame();
			htmlFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			htmlFrame.getContentPane().add(new JScrollPane( htmlView ));
			htmlFrame.pack();
			htmlFrame.setVisible(true);
        } catch (IOException ex) {
                    
        }
	}


	/**
	 * true when the system is in Online Mode, as stored in the preferences.
	 * @return true when the stored mode is online, true by default.
	 */
	public boolean getOnlineMode() {
		// The key "online_mode" is shared by the getter and setter. Defaulting to true means a
		// first run always tries to log in online.
		return getPreferences().getBoolean( "online_mode", true );
	}
	/**
	 * set true for Online Mode, false for Offline Mode.
	 * @param onlineMode true when the system is in Online Mode.
	 */
	public void setOnlineMode( boolean onlineMode ) {
		getPreferences().putBoolean( "online_mode", onlineMode );
	}

	
	private Preferences preferences;
	/**
	 * The node is created lazily and keyed on the Blue class package, so the value persists across
	 * runs for this user.
	 */
	private Preferences getPreferences() {
		if ( preferences == null ) {
			preferences = Preferences.userNodeForPackage(Blue.class);
		}
		return preferences;
	}


	
	/**
	 * False by default, so unhandled results do not end the process unless a caller turns this on.
	 */
	private boolean exitOnCancel;
	public void setExitOnCancel( boolean exitOnCancel ) {
		this.exitOnCancel = exitOnCancel;
	}
	public boolean isExitOnCancel() {
		return exitOnCancel;
	}
	
}
