/*
 * Runs the launcher as a separate JVM in a temporary working folder against a local HTTP site, and
 * checks the files it leaves behind. setUp starts the site server, creates the install folder and
 * writes the local description with version 1, hash 0 and jre1. Each test writes the site's
 * description and zips, and launch runs the launcher with ALLUSERSPROFILE set to "all" and
 * stubs/bin first on PATH. It then returns the launcher's merged output for the checks.
 * installPath turns the Updater's private install folder into a path under that "all", so the test
 * and the launcher see the same folders. The tests cover a resumed executable download, an
 * unchanged description, a refused hash and a JRE-only update.
 */
package com.torriza.vei.quebec.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.torriza.vei.quebec.Launcher;

import standin.SiteServer;

/**
 * Runs the launcher in its own working folder against the stand-in site, as a
 * user starts it, and looks at what it leaves there.
 */
public class UpdaterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	/**
	 * The site's base URL, ending in a slash.
	 */
	private String site;
	/**
	 * The launcher's working folder; relative paths used by the launcher are resolved here.
	 */
	private File launcher;
	/**
	 * The launcher's own description file, which an update rewrites.
	 */
	private File local;

	/** The install folder the Updater builds from ALLUSERSPROFILE, for the launcher's ALLUSERSPROFILE=all. */
	private static String installPath() throws Exception {
		// The private field is read through reflection from an Updater built with null.
		java.lang.reflect.Field f = Updater.class.getDeclaredField("mainInstallPath");
		f.setAccessible(true);
		String path = (String) f.get(new Updater(null));
		// The leading ALLUSERSPROFILE part is cut off by its length and replaced with "all". If
		// the variable is unset, String.valueOf gives "null" and four characters are cut.
		return "all" + path.substring(String.valueOf(System.getenv("ALLUSERSPROFILE")).length());
	}

	@Before
	public void setUp() throws Exception {
		// These tests need a display and are skipped when none is available.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Port 0 lets the system choose a free port, which is then read back into site.
		server = SiteServer.start(tmp.newFolder("site"), 0);
		site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		launcher = tmp.newFolder("launcher");
		new File(launcher, installPath() + "Blue").mkdir();
		local = new File(launcher, Updater.qnlpFileName);
		write(local, qnlp("1", "0", "jre1", ""));
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop(0);
	}

	@Test
	public void newerExecutableIsResumedCheckedAndUnpacked() throws Exception {
		// Builds blue-2.zip with one file and takes its SHA-1, which becomes the new executable
		// hash.
		String hash = zip("blue-2.zip", "Blue.exe");
		byte[] zip = Files.readAllBytes(siteFile("blue-2.zip").toPath());
		// The first 40 bytes of the zip are left as <hash>.qdf, so the launcher must continue a
		// partial download.
		Files.write(new File(launcher, hash + ".qdf").toPath(),
				Arrays.copyOf(zip, 40));
		write(siteFile(Updater.qnlpFileName), qnlp("2", hash, "jre1", ""));

		String out = launch();

		// The log must not report that resuming was impossible.
		assertFalse(out, out.contains("Resume not supported"));
		assertTrue(new File(launcher, installPath() + "Blue/temp/Blue.exe")
				.isFile());
		assertTrue(read(new File(launcher, "launcher.vbs")).contains(
				".\\temp\\Blue.exe"));
		assertTrue(read(local).contains("<executableHash>" + hash));
		assertTrue(out, out.contains("Please restart Blue"));
	}

	@Test
	public void sameDescriptionChangesNothing() throws Exception {
		String before = read(local);
		// The site serves the exact local text, so no update is found and the local file must be
		// unchanged.
		write(siteFile(Updater.qnlpFileName), before);

		String out = launch();

		assertTrue(out, out.contains("Blue is up-to-date"));
		assertEquals(before, read(local));
		assertFalse(new File(launcher, "launcher.vbs").exists());
	}

	@Test
	public void wrongHashIsRefusedAndFailAddressOpened() throws Exception {
		zip("blue-2.zip", "Blue.exe");
		// Forty hex digits, like a SHA-1, that do not match the zip's digest.
		String wrong = "0123456789012345678901234567890123456789";
		write(siteFile(Updater.qnlpFileName), qnlp("2", wrong, "jre1", ""));
		String before = read(local);

		String out = launch();

		// No partial download, no unpacked executable and no change to the local description may
		// remain.
		assertFalse(new File(launcher, wrong + ".qdf").exists());
		assertFalse(new File(launcher, installPath() + "Blue/temp/Blue.exe")
				.exists());
		assertEquals(before, read(local));
		assertTrue(out, out.contains("Update detected, unable to download"));
		// The fail address from the description is expected in started.txt in the launcher folder.
		assertEquals(site + "fail.html\n", read(new File(launcher,
				"started.txt")));
	}

	@Test
	public void jreOnlyChangeIsDownloadedAndSaved() throws Exception {
		// Version 1 and hash 0 stay the same, so only the JRE differs; the zip holds a folder
		// entry and a file inside it.
		String hash = zip("jre2.zip", "jre2/", "jre2/release");
		write(siteFile(Updater.qnlpFileName), qnlp("1", "0", "jre2",
				"<jreAddress>" + site + "jre2.zip</jreAddress><jreHash>"
						+ hash + "</jreHash>"));

		String out = launch();

		assertTrue(new File(launcher, installPath() + "/jre2/release").isFile());
		assertTrue(read(local).contains("<jreVersion>jre2"));
		assertTrue(out, out.contains("Please restart Blue"));
		// Unlike the refused-hash case, no address was opened.
		assertFalse(new File(launcher, "started.txt").exists());
	}

	/**
	 * The executable address is the site's blue-<version>.zip, so version 2 points at the zip the
	 * first test builds; more is put in after jreVersion.
	 */
	private String qnlp(String version, String hash, String jre, String more) {
		return "<qnlp><information><nextQNLP>" + site
				+ "launcher.qnlp</nextQNLP><title>Blue</title>"
				+ "<executableVersion>" + version + "</executableVersion>"
				+ "<executableAddress>" + site + "blue-" + version
				+ ".zip</executableAddress><executableHash>" + hash
				+ "</executableHash><jreVersion>" + jre + "</jreVersion>"
				+ more + "<failAddress>" + site
				+ "fail.html</failAddress></information></qnlp>";
	}

	/** Writes a zip of folders and files to the site; returns its SHA-1. */
	private String zip(String name, String... entries) throws Exception {
		File file = siteFile(name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
				file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				// Folder entries end with "/" and get no data; each file holds its name text
				// repeated 20 times.
				if (!entry.endsWith("/"))
					out.write(("contents of " + entry).repeat(20).getBytes());
			}
		}
		// The digest covers the whole zip file and is written as lowercase hex.
		return HexFormat.of().formatHex(
				MessageDigest.getInstance("SHA-1").digest(
						Files.readAllBytes(file.toPath())));
	}

	/** Starts the launcher as a user would, in its folder; returns its log. */
	private String launch() throws Exception {
		File log = new File(tmp.getRoot(), "launcher.log");
		// The child uses this JVM's java binary and classpath and runs in the launcher folder,
		// with output and errors merged into one log file.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home")
				+ "/bin/java", "-cp", System.getProperty("java.class.path"),
				Launcher.class.getName()).directory(launcher)
				.redirectErrorStream(true).redirectOutput(log);
		pb.environment().put("ALLUSERSPROFILE", "all");
		// stubs/bin is resolved against the test's working folder and put before the inherited
		// PATH.
		pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath()
				+ File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		// waitFor returns false after 60 s, which fails the test.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return read(log);
	}

	private File siteFile(String name) {
		return new File(tmp.getRoot(), "site/" + name);
	}

	private static void write(File file, String text) throws IOException {
		Files.writeString(file.toPath(), text);
	}

	private static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}
}
