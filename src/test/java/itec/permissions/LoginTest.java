/*
 * Starts SiteServer with a single user whose password is flagged expired, then signs in through
 * Login with the dialog answered as a user would, expecting the expired result. signIn runs
 * authenticate on a worker thread because the call waits on the dialog, answers that dialog from
 * the test thread and waits up to ten seconds for the result.
 */
package itec.permissions;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import itec.permissions.Login.AuthenticationResult;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;


import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SiteServer;

/** Signing in through the dialog against the stand-in sign-in site with an expired password. */
public class LoginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private URL dlb;

	@Before
	public void startSite() throws Exception {
		// Needs a display for the sign-in dialog; headless runs are skipped.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File site = tmp.newFolder("site");
		Files.writeString(new File(site, "users.properties").toPath(),
				"user.old=pw\nuser.old.expired=true\n");
		// Port 0 lets the system choose a free port, which the URL below reads back.
		server = SiteServer.start(site, 0);
		dlb = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/blue/../dlb");
	}

	@After
	public void stopSite() {
		if (server != null)
			server.stop(0);
	}

	private static AuthenticationResult signIn(final Login login, String user, String password) throws Exception {
		// authenticate runs on its own thread, so this thread is free to find and answer the
		// dialog.
		ExecutorService ex = Executors.newSingleThreadExecutor();
		Future<AuthenticationResult> r = ex.submit(new Callable<AuthenticationResult>() {
			public AuthenticationResult call() {
				return login.authenticate();
			}
		});
		SignInDialog.answer(user, password);
		try {
			// A result not ready within ten seconds ends in a TimeoutException; shutdownNow then
			// interrupts the worker.
			return r.get(10, TimeUnit.SECONDS);
		} finally {
			ex.shutdownNow();
		}
	}

	/** The sign-in itself is tried by BlueStartTest; an expired password is told apart here. */
	@Test
	public void anExpiredPasswordIsToldApart() throws Exception {
		Login login = new Login(new PermissionSet(), dlb) {
		};
		assertEquals(AuthenticationResult.EXPIRED_PASSWORD, signIn(login, "old", "pw"));
	}
}
