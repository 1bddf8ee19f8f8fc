/*
 * Keeps a fixed table of test definitions per engine name and turns it into new actuator test
 * tasks on request. The single instance is built when the class loads. Each public getter picks
 * one of the four kinds, and getTests builds one J1939SEngineActuatorTst per definition, or gives
 * null when the engine has no tests of that kind.
 */
package itec.v.elec.engine;

import itec.v.elec.STask;
import itec.v.elec.engine.nav.j1939.tasks.J1939SEngineActuatorTst;
import itec.v.elec.engine.nav.j1939.tasks.J1939SEngineActuatorTst.ControlType;

import java.util.HashMap;
import java.util.Map;

/**
 * The tests each engine's modules run, by kind: actuator tests with the key on and the engine
 * off, actuator tests with the engine running, coolant control tests and cooling system
 * deaeration. Each call gives new tasks, so every engine drives tasks of its own.
 */
public class EngineTestData {

	/**
	 * Built once; the table is filled in the constructor and never changed afterwards, so every
	 * caller reads the same definitions.
	 */
	private static final EngineTestData instance = new EngineTestData();

	/** The kinds, in the order of a definition's lists. */
	private static final int ACTUATOR = 0, KOER_ACTUATOR = 1, COOLANT = 2, KOER_DEAERATION = 3;

	/** One test: the id its module knows it by, how it is driven, the module's address, its name. */
	private static final class Test {
		final int id;
		final ControlType controlType;
		final int moduleAddress;
		final String name;

		Test(int id, ControlType controlType, int moduleAddress, String name) {
			this.id = id;
			this.controlType = controlType;
			this.moduleAddress = moduleAddress;
			this.name = name;
		}
	}

	/** The lists of each engine, by engine name and kind; a kind without tests is null. */
	private final Map<String, Test[][]> tests = new HashMap<String, Test[][]>();

	/**
	 * Only the J1939 simulator has tests, so any other engine name finds no entry and gets null
	 * for every kind. Each definition must list all four kinds in order, using null for a missing
	 * kind, or getTests would index past the end of the array.
	 */
	private EngineTestData() {
		// The J1939 simulator runs the tests of these ids: the engine's module at 0, the doser
		// control unit at 61.
		tests.put(Engines.j1939SIM.name(), new Test[][] {
				{ new Test(1, ControlType.ANALOG, 0, "Simulated analog actuator"),
						new Test(8, ControlType.DIGITAL, 0, "Simulated digital actuator"),
						new Test(13, ControlType.ONOFF, 0, "Simulated on/off actuator"),
						new Test(14, ControlType.NONE, 0, "Simulated self test"),
						new Test(20, ControlType.NONE, 61, "Simulated doser") },
				{ new Test(15, ControlType.ANALOG, 0, "Simulated analog actuator, engine running"),
						new Test(16, ControlType.DIGITAL, 0, "Simulated digital actuator, engine running") },
				{ new Test(17, ControlType.ONOFF, 0, "Simulated coolant valve") },
				{ new Test(18, ControlType.NONE, 0, "Simulated deaeration") } });
	}

	public static EngineTestData getInstance() {
		return instance;
	}

	public STask[] getActuatorTests(DEngine engine) {
		return getTests(engine, ACTUATOR);
	}

	public STask[] getKOERActuatorTests(DEngine engine) {
		return getTests(engine, KOER_ACTUATOR);
	}

	public STask[] getCoolantTests(DEngine engine) {
		return getTests(engine, COOLANT);
	}

	public STask[] getKOERDaerationTests(DEngine engine) {
		return getTests(engine, KOER_DEAERATION);
	}

	/** @return new tasks for the engine's tests of the kind, or null when it has none */
	private STask[] getTests(DEngine engine, int kind) {
		// A null engine and an unknown name both give null.
		Test[][] lists = engine == null ? null : tests.get(engine.getName());
		// A kind given as an empty list would give an empty array, not null.
		if (lists == null || lists[kind] == null) {
			return null;
		}
		// A new array and new tasks are made on every call, so two engines never share a task's
		// listeners or state; for the simulator's engine-running kind this gives two tasks, ids 15
		// and 16, at module 0.
		STask[] tasks = new STask[lists[kind].length];
		for (int i = 0; i < tasks.length; i++) {
			Test t = lists[kind][i];
			// The kind only chooses the list; every entry becomes the same task class, driven by
			// its control type and sent to its module address.
			tasks[i] = new J1939SEngineActuatorTst(t.id, t.name, t.controlType, t.moduleAddress);
		}
		return tasks;
	}
}
