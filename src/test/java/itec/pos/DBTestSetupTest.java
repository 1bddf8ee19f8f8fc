/*
 * Points the JDO connection URL property at a fresh DBM file, runs DBTestSetup's setUp and
 * tearDown around one persist, and checks that currentManager always returns the same manager with
 * an active transaction, closed by tearDown. The property is cleared in finally so later tests
 * don't inherit it.
 */
package itec.pos;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import junit.framework.TestSuite;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBTestSetupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensTheSharedPosForATest() throws Exception {
		System.setProperty("javax.jdo.option.ConnectionURL", "dbm:" + new File(tmp.getRoot(), "t.dbm"));
		try {
			DBTestSetup setup = new DBTestSetup(new TestSuite());
			setup.setUp();
			Pos pm = DBTestSetup.currentManager();
			assertSame(pm, DBTestSetup.currentManager());
			assertTrue(pm.currentTransaction().isActive());
			pm.makePersistent("a string");
			setup.tearDown();
			assertTrue(pm.isClosed());
		} finally {
			System.clearProperty("javax.jdo.option.ConnectionURL");
		}
	}
}
