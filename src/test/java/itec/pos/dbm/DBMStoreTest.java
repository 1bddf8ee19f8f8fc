/*
 * Writes a hundred records to a compressed, password-protected store with small pages, reorganises
 * and closes it, then reopens it to read them back, and checks that a wrong password makes opening
 * fail with an Error.
 */
package itec.pos.dbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBMStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void encryptedCompressedFileReopensAfterReorg() throws Exception {
		// Options follow the file path, each after a semicolon.
		String uri = new File(tmp.getRoot(), "s.dbm") + ";compressed;password=secret;pageSize=64";
		DBM dbm = DBM.createDBM(uri);
		for (int i = 0; i < 100; i++) dbm.put(i, ("value " + i).getBytes());
		dbm.reorg(1.0);
		dbm.close();

		dbm = DBM.createDBM(uri);
		assertEquals("value 42", new String(dbm.get(42)));
		assertEquals(100, dbm.getIds().length);
		dbm.close();
		try {
			DBM.createDBM(uri.replace("secret", "wrong"));
			fail("opened with the wrong password");
		} catch (Error expected) {
		}
	}
}
