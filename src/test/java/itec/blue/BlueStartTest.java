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

/** The program starts against the stand-in site: sign-in, main window, log uploaded. */
public class BlueStartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signsInAndShowsTheMainWindow() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File site = tmp.newFolder("site");
		Files.writeString(new File(site, "users.properties").toPath(), "user.ann=secret\nuser.ann.roles=Dealer\nrole.Dealer=ENGINE:50\n");
		HttpServer server = SiteServer.start(site, 0);
		System.setProperty("ServiceFramework.defaulturl", "http://127.0.0.1:" + server.getAddress().getPort() + "/blue/");
		System.setProperty("store", tmp.newFolder("store").getPath());
		System.setProperty("denim.memory", "true");
		try {
			BlueConsumerManager.instance();
			SwingUtilities.invokeAndWait(() -> new Blue());
			SignInDialog.answer("ann", "secret");
			final Blue blue = Blue.getInstance();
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
			File upload = new File(site, "logs");
			for (int i = 0; i < 100 && !upload.isDirectory(); i++)
				Thread.sleep(50);
			assertEquals(1, upload.list().length);
		} finally {
			server.stop(0);
		}
	}
}
