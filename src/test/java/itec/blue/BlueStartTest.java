/*
 * Starts the whole program against a local site and drives it like a user. It signs in, waits for
 * the main window and works with its tabs. It also saves and reloads a session and waits for log
 * upload. The site's users file gives the user the Dealer role at ENGINE level 50. The store
 * folder holds a log from an earlier run, which must be uploaded into site/logs and then deleted.
 * The log of the running program must remain. Swing work runs on the event thread through
 * invokeAndWait, and the waits poll in 50 ms steps up to 5 s.
 */
package itec.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import itec.permissions.SignInDialog;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SiteServer;

/** The program starts against the stand-in site: sign-in, main window, logs uploaded. */
public class BlueStartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signsInAndShowsTheMainWindow() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File site = tmp.newFolder("site");
		// One user with a password, the Dealer role and an ENGINE level of 50, which
		// getAccessLevel must later return.
		Files.writeString(new File(site, "users.properties").toPath(), "user.ann=secret\nuser.ann.roles=Dealer\nrole.Dealer=ENGINE:50\n");
		HttpServer server = SiteServer.start(site, 0);
		// The program's default URL points at the /blue/ path of the site server on its chosen
		// port.
		System.setProperty("ServiceFramework.defaulturl", "http://127.0.0.1:" + server.getAddress().getPort() + "/blue/");
		File store = tmp.newFolder("store");
		// The earlier log sits under the site's host name in the store, where upload finds it.
		File earlierLog = new File(store, "127.0.0.1/logs/log-1.log");
		earlierLog.getParentFile().mkdirs();
		Files.writeString(earlierLog.toPath(), "an earlier run\n");
		System.setProperty("store", store.getPath());
		System.setProperty("denim.memory", "true");
		try {
			BlueConsumerManager.instance();
			// The main window is built on the event thread; sign-in is then answered from this
			// thread.
			SwingUtilities.invokeAndWait(() -> new Blue());
			SignInDialog.answer("ann", "secret");
			final Blue blue = Blue.getInstance();
			// Up to 100 × 50 ms = 5 s for the window to appear after sign-in.
			for (int i = 0; i < 100 && !blue.isShowing(); i++)
				Thread.sleep(50);
			assertTrue(blue.isShowing());
			assertEquals(50, blue.getAccessLevel());
			assertFalse("the lock is this program's", blue.isAppActive());
			SwingUtilities.invokeAndWait(() -> {
				JTabbedPane tabs = blue.findPanel(JTabbedPane.class);
				assertEquals(1, tabs.getTabCount());
				assertTrue(tabs.getComponentAt(0) instanceof LogPanel);
				assertTrue(blue.getTitle(), blue.getTitle().startsWith("Blue"));
			});
			// open a second panel from the View menu, close it from the tab popup
			SwingUtilities.invokeAndWait(() -> {
				// The second View item adds a tab, making two.
				blue.getViewMenu().getItem(1).doClick();
				BlueTearOff tabs = (BlueTearOff) blue.findPanel(JTabbedPane.class);
				assertEquals(2, tabs.getTabCount());
				java.awt.Rectangle tab = tabs.getBoundsAt(1);
				// A popup-trigger mouse event 2 pixels inside tab 1's bounds asks for that tab's
				// menu; clicking its Close item removes the tab.
				javax.swing.JPopupMenu menu = tabs.getMenu(new java.awt.event.MouseEvent(tabs, 0, 0, 0, tab.x + 2, tab.y + 2, 1, true));
				for (java.awt.Component item : menu.getComponents())
					if (item instanceof javax.swing.JMenuItem && "Close".equals(((javax.swing.JMenuItem) item).getText()))
						((javax.swing.JMenuItem) item).doClick();
				assertEquals(1, tabs.getTabCount());
			});
			// a session saved and loaded back rebuilds the tabs
			final java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
			SwingUtilities.invokeAndWait(() -> {
				// The third View item is used before saving. After the load, one tab remains, a
				// StatusLogPanel, and the session is known by its name.
				blue.getViewMenu().getItem(2).doClick();
				blue.setSessionName("Two tabs");
				blue.saveSession(new com.torriza.serviceframework.sessions.SFSession(), saved);
				blue.loadSession(new com.torriza.serviceframework.sessions.SFSession(), new java.io.ByteArrayInputStream(saved.toByteArray()));
				JTabbedPane tabs = blue.findPanel(JTabbedPane.class);
				assertTrue(tabs instanceof BlueTearOff);
				assertEquals(1, tabs.getTabCount());
				assertTrue(tabs.getComponentAt(0) instanceof StatusLogPanel);
				assertTrue(blue.isSessionAlreadyLoaded("Two tabs"));
			});
			File upload = new File(site, "logs");
			for (int i = 0; i < 100 && !upload.isDirectory(); i++)
				Thread.sleep(50);
			// Exactly one file is uploaded into the site's logs folder.
			assertEquals(1, upload.list().length);
			// the earlier run's log is deleted once uploaded; this run's, still being written, stays
			for (int i = 0; i < 100 && earlierLog.exists(); i++)
				Thread.sleep(50);
			assertFalse(earlierLog.exists());
			// A short extra wait shows that this run's log is not deleted along with the earlier
			// one.
			Thread.sleep(200);
			assertTrue(blue.getLogFile().exists());
		} finally {
			server.stop(0);
		}
	}
}
