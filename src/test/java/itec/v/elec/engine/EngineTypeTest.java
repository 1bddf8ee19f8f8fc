/*
 * Checks engine definitions loaded through DataAccess: the two simulator definitions' signal
 * points, parameters, fault sets and PID items, and that persisting an engine with two parameters
 * at the same block and level fails. Both tests share the one entity manager opened in the
 * @BeforeClass method, so the memory property has to be set before DataAccess first hands it out.
 */
package itec.v.elec.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import itec.denim.DataAccess;
import itec.v.ConstraintException;
import itec.v.StringValidator;
import itec.v.elec.PidItem;
import itec.v.elec.SignalPoint;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The simulators' engine definitions as shipped, and EngineType's rule on parameters.
 */
public class EngineTypeTest {

	private static EntityManager em;

	@BeforeClass
	public static void inMemory() {
		// Set before getInstance, because that call is the point at which the entity manager is
		// obtained.
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		em = DataAccess.getInstance().getEntityManager();
	}

	@Test
	public void findsTheSimulators() {
		EngineType j1939 = EngineType.find(em, "j1939SIM");
		assertTrue(j1939.isSimulated());
		assertEquals(13, j1939.getSignalPoints().size());
		for (SignalPoint sp : j1939.getSignalPoints()) {
			int rate = sp.getSignalPgn().getRefreshRate();
			// A signal's PGN passes if it is sent on request or refreshes at exactly one of the
			// listed rates; on failure, the message names the signal and its rate.
			assertTrue(sp.getSignal().getName() + " " + rate, sp.getSignalPgn().isOnRequest()
					|| Arrays.asList(10, 20, 50, 100, 200, 250, 500, 1000, 5000, 10000).contains(rate));
		}
		// Indexes the parameters by id so that single ones can be checked; if two share an id, the
		// later one wins.
		Map<Integer, DataEngineParameter> byId = new HashMap<Integer, DataEngineParameter>();
		for (DataEngineParameter p : j1939.getParameters()) {
			byId.put(p.getId(), p);
		}
		assertEquals(85, byId.get(85001).getBlock());
		assertTrue(byId.get(88001).getValueInfo().getValidator() instanceof StringValidator);
		// Both fault sets share one join table; each holds only its own kind.
		assertEquals(111, j1939.getJ1939Faults().iterator().next().getSpn());
		assertTrue(j1939.getJ1708Faults().isEmpty());

		// Found through DEngine.find and cast, so this line also relies on that lookup returning
		// an EngineType.
		EngineType j1708 = (EngineType) DEngine.find(em, "j1708SIM");
		assertTrue(j1708.getJ1939Faults().isEmpty());
		assertEquals(110, j1708.getJ1708Fault(128, 0, 110, 0).getPid());
		// Stays null if no PID item has PID 190, and the next assertions then fail with a
		// NullPointerException; the PID's 2 bytes match the signal's 16 bits.
		PidItem engineSpeed = null;
		for (PidItem pi : j1708.getPidItems()) {
			if (pi.getPid().getId() == 190) {
				engineSpeed = pi;
			}
		}
		assertEquals(119000, engineSpeed.getSignal().getId());
		assertEquals(2, engineSpeed.getPid().getLength());
		assertEquals(16, engineSpeed.getSignal().getValueInfo().getLength());
	}

	@Test
	public void refusesTwoParametersAtOneBlockAndLevel() {
		// Built from the i308 definition rather than reusing the instance that find returns.
		EngineType engine = new EngineType(EngineType.find(em, "i308"));
		for (int i = 0; i < 2; i++) {
			DataEngineParameter p = new DataEngineParameter();
			p.setBlock(82);
			p.setLevel(5);
			engine.getParameters().add(p);
		}
		// Always rolled back in finally, so nothing the persist did stays visible to the other
		// test sharing the entity manager.
		em.getTransaction().begin();
		try {
			em.persist(engine);
			fail("saved");
		} catch (RuntimeException e) {
			// The constraint failure arrives wrapped: it is the cause of the RuntimeException, not
			// the exception itself, that must be a ConstraintException.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ConstraintException);
		} finally {
			em.getTransaction().rollback();
		}
	}
}
