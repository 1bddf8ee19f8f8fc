package itec.permissions;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.torriza.vei.permission.Access;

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

/** Signing in through the dialog against the stand-in sign-in site. */
public class LoginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private URL dlb;

	@Before
	public void startSite() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File site = tmp.newFolder("site");
		Files.writeString(new File(site, "users.properties").toPath(),
				"user.ann=secret\nuser.ann.roles=Dealer\nrole.Dealer=ENGINE:50\nuser.old=pw\nuser.old.expired=true\n");
		server = SiteServer.start(site, 0);
		dlb = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/blue/../dlb");
	}

	@After
	public void stopSite() {
		if (server != null)
			server.stop(0);
	}

	private static AuthenticationResult signIn(final Login login, String user, String password) throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		Future<AuthenticationResult> r = ex.submit(new Callable<AuthenticationResult>() {
			public AuthenticationResult call() {
				return login.authenticate();
			}
		});
		SignInDialog.answer(user, password);
		try {
			return r.get(10, TimeUnit.SECONDS);
		} finally {
			ex.shutdownNow();
		}
	}

	@Test
	public void knownUserGetsRolesAndOthersAreRefused() throws Exception {
		PermissionSet permissions = new PermissionSet();
		Login login = new Login(permissions, dlb) {
		};
		assertEquals(AuthenticationResult.AUTHENTICATION_FAILED, signIn(login, "ann", "wrong"));
		assertEquals(AuthenticationResult.EXPIRED_PASSWORD, signIn(login, "old", "pw"));
		assertEquals(AuthenticationResult.AUTHENTICATED, signIn(login, "ann", "secret"));
		assertEquals("ann", login.getUserName());
		assertEquals(50, permissions.getLevel(Access.Family.ENGINE));

		server.stop(0);
		server = null;
		PermissionSet offline = new PermissionSet();
		Login stored = new Login(offline, dlb) {
		};
		assertEquals(AuthenticationResult.AUTHENTICATED, signIn(stored, "ann", "secret"));
		assertEquals(50, offline.getLevel(Access.Family.ENGINE));
		assertEquals(AuthenticationResult.AUTHENTICATION_FAILED, signIn(stored, "ann", "guess"));
	}
}
