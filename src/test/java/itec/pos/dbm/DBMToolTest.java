/*
 * Drives the command-line tool against store files in a temporary folder, then reopens the files
 * through DBM to see what each command left on disk. Arguments run as file, command, then the
 * command's operands; put takes pairs of id and value.
 */
package itec.pos.dbm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBMToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opens and closes the store on every read, so each check sees what the previous tool run
	 * wrote to the file; an id that is not there gives null.
	 */
	private String get(File f, long id) throws Exception {
		DBM dbm = DBM.createDBM(f.getPath());
		byte[] b = dbm.get(id);
		dbm.close();
		return b == null ? null : new String(b);
	}

	@Test
	public void putRemoveDiffAndPatch() throws Exception {
		File a = new File(tmp.getRoot(), "a.dbm"), b = new File(tmp.getRoot(), "b.dbm");
		DBMTool.main(new String[] { a.getPath(), "put", "1", "one", "2", "two", "3", "three" });
		DBMTool.main(new String[] { a.getPath(), "remove", "3" });
		assertEquals("two", get(a, 2));
		assertNull(get(a, 3));
		DBMTool.main(new String[] { b.getPath(), "put", "2", "zwei", "4", "four" });

		File patch = new File(tmp.getRoot(), "p.dbm");
		// The diff of a against b, applied to a, must turn a into b: id 1 is dropped, id 2 takes
		// b's value and id 4 is added.
		DBMTool.main(new String[] { a.getPath(), "diff", b.getPath(), patch.getPath() });
		DBMTool.main(new String[] { a.getPath(), "patch", patch.getPath() });
		assertNull(get(a, 1));
		assertEquals("zwei", get(a, 2));
		assertEquals("four", get(a, 4));
	}

	@Test
	public void exportCopiesTheWholeFile() throws Exception {
		File f = new File(tmp.getRoot(), "e.dbm");
		DBMTool.main(new String[] { f.getPath(), "put", "7", "seven" });
		DBM dbm = DBM.createDBM(f.getPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dbm.export(out);
		dbm.close();
		// The exported bytes must equal the file on disk byte for byte.
		assertArrayEquals(java.nio.file.Files.readAllBytes(f.toPath()), out.toByteArray());
	}
}
