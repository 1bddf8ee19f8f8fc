/*
 * Exercises several helpers of the utility package, each test on its own: build numbers, the
 * message-key checker, zip and copy helpers with a password cipher, a multi-head queue, and
 * grouping of pairs with a numeric range.
 */
package itec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torriza.vei.util.Pair;

public class UtilJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buildNumberComesFromBuildProperties() {
		// The build number for this package's class starts with a digit, while a class from the
		// other library gives unreleased.
		String n = BuildNumber.currentBuildNumber(BuildNumber.class).toString();
		assertTrue(n, n.matches("\\d.*"));
		assertEquals("unreleased", BuildNumber.currentBuildNumber(Pair.class).toString());
	}

	@Test
	public void checkMessagesReportsUnsatisfiedAndUnusedKeys() throws Exception {
		File dir = tmp.newFolder("src");
		Files.writeString(new File(dir, "Panel.java").toPath(),
				"class Panel { String a = msg.msg(\"Panel.title\"); String b = msg . msg ( \"Panel.missing\", 1); }");
		Files.writeString(new File(dir, "messages.properties").toPath(), "Panel.title=Title\nPanel.old=Old\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		// The checker reports on System.out, so output is captured and the stream restored in
		// finally even though the run throws.
		System.setOut(new PrintStream(out, true));
		Exception failure = null;
		try {
			new CheckMessages().run(dir, null, null, new HashSet<String>(Arrays.asList(".")));
		} catch (Exception e) {
			failure = e;
		} finally {
			System.setOut(saved);
		}
		String report = out.toString();
		assertTrue(report, report.contains("unsatisfied " + new File(dir, "Panel.java") + ":1 Panel.missing"));
		assertTrue(report, report.contains("unused " + new File(dir, "messages.properties") + ":2 Panel.old"));
		assertTrue(report, report.contains("  Unsatisfied: 1"));
		assertEquals("Errors found during message checks.", failure.getMessage());
	}

	@Test
	public void zipCopyAndCipherRoundTrip() throws Exception {
		File src = tmp.newFolder("in");
		Files.writeString(new File(src, "a.txt").toPath(), "alpha");
		File zip = tmp.newFile("out.zip");
		try (ZipOutputStream z = itec.util.Files.startZip(new FileOutputStream(zip))) {
			itec.util.Files.addToZip(new File(src, "a.txt"), z);
		}
		File unzipped = tmp.newFolder("unzipped");
		itec.util.Files.extractZip(zip, unzipped);
		File copy = new File(tmp.getRoot(), "copy.txt");
		// Extraction recreates the entry under its plain file name, so the copy reads alpha.
		itec.util.Files.copy(new File(unzipped, "a.txt"), copy);
		assertEquals("alpha", Files.readString(copy.toPath()));

		// Two ciphers made from the same password must invert each other.
		byte[] secret = itec.util.Files.getCipher("pw", Cipher.ENCRYPT_MODE).doFinal("alpha".getBytes(StandardCharsets.UTF_8));
		assertArrayEquals("alpha".getBytes(StandardCharsets.UTF_8),
				itec.util.Files.getCipher("pw", Cipher.DECRYPT_MODE).doFinal(secret));
	}

	@Test
	public void hydraQueueHeadsReadIndependently() {
		HydraQueue<String> a = new HydraQueue<String>();
		// A head made before anything is added still sees both items in order; take waits up to
		// the given milliseconds and gives null when nothing comes.
		HydraQueue<String> b = a.newHead();
		a.add("x");
		a.add("y");
		assertEquals("x", b.take(100));
		assertEquals("y", b.take(100));
		assertNull(b.take(10));
	}

	@Test
	public void mappingReducesPairs() {
		Map<String, Collection<Integer>> m = Mapping.reduce(Arrays.asList(Pair.pair("a", 1), Pair.pair("b", 2), Pair.pair("a", 3)));
		// Values are grouped under their key in the order they came; the range runs from 1 to 2 in
		// steps of 0.5, end included.
		assertEquals(Arrays.asList(1, 3), m.get("a"));
		assertEquals(Arrays.asList(1.0, 1.5, 2.0), new Mapping.Range(1, 2, 0.5));
	}
}
