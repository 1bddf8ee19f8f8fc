/*
 * Builds a small site in a temporary folder, with an upgrade.properties file and calibration files
 * under upgrade/dealer, serves it over HTTP with SiteServer, and has UpgradeRules.refreshFiles
 * copy it into the folder named by the "store" property. The lookups afterwards are checked
 * against that cache, so refreshFiles has to run first. The @After method clears the property and
 * stops the server, so later tests see neither.
 */
package itec.v.elec.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import itec.util.ErrorListener;
import itec.util.ProgressListener;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SiteServer;

/** Upgrade rules and calibrations fetched from the stand-in site into the cache. */
public class UpgradeRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;

	@After
	public void stop() {
		System.clearProperty("store");
		if (server != null)
			server.stop(0);
	}

	@Test
	public void refreshFetchesRulesAndCalibrationsIntoTheCache() throws Exception {
		File set = new File(tmp.newFolder("site"), "upgrade/dealer");
		set.mkdirs();
		// CAL1 upgrades to CAL2, or to CAL3 under the 470 key; CAL9 names CAL4, which is never
		// written; skip.CAL1 lists parameters 83 and 154.
		Files.writeString(new File(set, "upgrade.properties").toPath(),
				"upgrade.CAL1=CAL2\nupgrade.CAL1.470=CAL3\nupgrade.CAL9=CAL4\nskip.CAL1=83, 154\n");
		Files.writeString(new File(set, "CAL2").toPath(), ":00000001FF\n");
		Files.writeString(new File(set, "CAL3").toPath(), "");
		// The site root is two levels above the set folder, so the URL path leads to
		// upgrade/dealer; port 0 lets the server pick a free port, which is read back for the URL.
		server = SiteServer.start(set.getParentFile().getParentFile(), 0);
		System.setProperty("store", tmp.newFolder("store").getPath());

		final List<Throwable> errors = new ArrayList<Throwable>();
		// Every listener method adds to the same list, so warnings, errors and fatal errors all
		// count toward the single expected failure.
		UpgradeRules.refreshFiles(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"), "dealer", new ProgressListener() {
			public void setRange(double min, double max) {
			}

			public void setProgress(String taskName, double progress) {
			}

			public boolean isCanceled() {
				return false;
			}
		}, new ErrorListener() {
			public void error(Throwable e) {
				errors.add(e);
			}

			public void fatalError(Throwable e) {
				errors.add(e);
			}

			public void warning(Throwable e) {
				errors.add(e);
			}
		});

		assertEquals(1, errors.size()); // CAL4 is not on the site
		assertEquals("CAL2", UpgradeRules.findNewCal("CAL1"));
		// With 470HM2U as the first argument, the CAL1.470 rule is chosen over the plain
		// upgrade.CAL1 rule.
		assertEquals("CAL3", UpgradeRules.findNewCal("470HM2U", "CAL1"));
		// Null even though a rule for CAL9 exists; its target, CAL4, is the file that is missing
		// from the site.
		assertNull(UpgradeRules.findNewCal("CAL9"));
		assertArrayEquals(new int[] { 83, 154 }, UpgradeRules.findSkipParameters("CAL1"));
		// The cached CAL2 must come back byte for byte, newline included.
		try (InputStream in = UpgradeRules.getStreamForCal("CAL2")) {
			assertEquals(":00000001FF\n", new String(in.readAllBytes()));
		}
	}
}
