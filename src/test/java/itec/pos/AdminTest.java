/*
 * Runs Admin from its command-line arguments: --keep writes a fresh backup of an empty DBM
 * database under the home folder and removes an older backup folder, and --info on a poet URL is
 * refused with JDOUnsupportedOptionException.
 */
package itec.pos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import itec.pos.dbm.DBM;

import java.io.File;
import java.nio.file.Files;

import javax.jdo.JDOUnsupportedOptionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdminTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepMakesADatedBackupAndPrunesOldOnes() throws Throwable {
		File db = new File(tmp.getRoot(), "a.dbm");
		// The database is created and closed first so Admin opens an existing file.
		DBM.createDBM(db.getPath()).close();
		File home = tmp.newFolder("home");
		File old = new File(home, "backup/2000.01.01.00.00");
		old.mkdirs();
		// The old backup holds a timestamp file that matches its folder name.
		Files.writeString(new File(old, "timestamp").toPath(), "2000.01.01.00.00\n");

		new Admin().run(new String[] { "--keep", home.getPath(), "dbm:" + db });
		assertTrue(new File(home, "backup/latest/db.zip").isFile());
		assertFalse(old.exists());
	}

	@Test(expected = JDOUnsupportedOptionException.class)
	public void poetIsUnsupported() throws Throwable {
		new Admin().run(new String[] { "--info", "poet://localhost/vData" });
	}
}
