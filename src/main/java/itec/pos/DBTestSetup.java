/*
 * JUnit setup decorator that shares one static persistence manager across the wrapped tests.
 * currentManager opens it lazily, taking the connection URL from the JDO system property, then
 * poet.db.url, then a default path, and makes sure a transaction is active. Only the instance
 * whose setUp opened the manager rolls back and closes it in tearDown.
 */
package itec.pos;

import java.util.Properties;

import junit.extensions.TestSetup;
import junit.framework.Test;

public class DBTestSetup extends TestSetup
{
    private boolean first;
    private static Pos pm;

    public DBTestSetup(Test test) {
		super(test);
	}

    public static Pos currentManager() {
        if (pm == null) {
            Properties p = new Properties();
            p.put(
                    "javax.jdo.option.ConnectionURL",
                    System.getProperty("javax.jdo.option.ConnectionURL",System.getProperty("poet.db.url","poet:/build/vData"))
            );
            p.put("javax.jdo.option.IgnoreCache","false");
            pm = (Pos)PosFactory.getPersistenceManagerFactory(p,true).getPersistenceManager();
        }
        if (! pm.currentTransaction().isActive()) pm.currentTransaction().begin();
        return pm;
    }

	@Override
    protected void setUp() throws Exception {
		super.setUp();
		if (pm != null) return;
        first = true;
        currentManager();
	}

    /**
     * Expects a manager to be open; it rolls back any active transaction and clears the field, so
     * the next currentManager call opens a fresh manager.
     */
    public static void close() {
        if (pm.currentTransaction().isActive()) pm.currentTransaction().rollback();
        pm.close();
        pm = null;
    }

	@Override
    protected void tearDown() throws Exception {
        if (first) close();
        super.tearDown();
	}



}
