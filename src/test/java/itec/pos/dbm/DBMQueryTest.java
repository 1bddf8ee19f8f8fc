/*
 * Before each test, stores four Parts in a fresh DBM database through PosFactory. The tests then
 * run JDOQL filters with a parameter, a variable over a collection and an ordering, and check that
 * an optimistic commit fails when another manager has committed a change to the same object first.
 */
package itec.pos.dbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import itec.pos.PosFactory;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBMQueryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PersistenceManagerFactory pmf;

	public static class Part implements Serializable {
		String name;
		int price;
		List<String> tags = new ArrayList<String>();

		Part(String name, int price, String... tags) {
			this.name = name;
			this.price = price;
			this.tags.addAll(Arrays.asList(tags));
		}
	}

	@Before
	public void store() {
		Properties p = new Properties();
		p.put(PosFactory.CONNECTION_URL, "dbm:" + new File(tmp.getRoot(), "q.dbm"));
		pmf = PosFactory.getPersistenceManagerFactory(p, true);
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		// Prices: bolt 5, pump 300, hose 20, valve 80.
		pm.makePersistentAll(new Part("bolt", 5, "steel"), new Part("pump", 300, "steel", "cast"),
				new Part("hose", 20, "rubber"), new Part("valve", 80, "cast"));
		pm.currentTransaction().commit();
		pm.close();
	}

	private List<String> names(Collection<?> parts) {
		List<String> l = new ArrayList<String>();
		for (Object p : parts) l.add(((Part) p).name);
		return l;
	}

	@Test
	public void filterWithParameterAndOrdering() {
		PersistenceManager pm = pmf.getPersistenceManager();
		// With min 5 all four pass the price test; hose is dropped by its name, and descending
		// price gives pump 300, valve 80, bolt 5.
		Query q = pm.newQuery(Part.class, "price >= min && !name.startsWith(\"h\")");
		q.declareParameters("int min");
		q.setOrdering("price descending");
		assertEquals(Arrays.asList("pump", "valve", "bolt"), names((Collection<?>) q.execute(5)));

		// t ranges over each part's tags; only "cast" starts with "ca", held by pump and valve,
		// listed by name.
		q = pm.newQuery(Part.class, "tags.contains(t) && t.startsWith(\"ca\")");
		q.declareVariables("String t");
		q.setOrdering("name ascending");
		assertEquals(Arrays.asList("pump", "valve"), names((Collection<?>) q.execute()));
		pm.close();
	}

	@Test
	public void optimisticCommitFailsOnAConcurrentChange() {
		PersistenceManager a = pmf.getPersistenceManager(), b = pmf.getPersistenceManager();
		// Only a is optimistic, so its copy is checked at commit rather than locked when read.
		a.currentTransaction().setOptimistic(true);
		a.currentTransaction().begin();
		b.currentTransaction().begin();
		// Object id 1 is read by both managers before either changes it.
		Part pa = (Part) a.getObjectById(1L, true);
		((Part) b.getObjectById(1L, true)).price = 6;
		// b commits 6 first, leaving a's copy stale.
		b.currentTransaction().commit();
		pa.price = 7;
		try {
			a.currentTransaction().commit();
			// fail throws an AssertionError, which the catch below does not take, so a commit that
			// succeeds still ends the test.
			fail("overwrote a concurrent change");
		} catch (JDOOptimisticVerificationException expected) {
		}
		// After the failed commit a reads the value b committed, not its own 7.
		assertEquals(6, ((Part) a.getObjectById(1L, true)).price);
	}
}
