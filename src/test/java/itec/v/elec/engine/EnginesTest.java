/*
 * Checks that scanning the class path invokes static methods marked
 * RegistersEngineImplementations; countScans is one such method, and the counter shows the scan
 * called it exactly once.
 */
package itec.v.elec.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The engine registry finds the registration methods on the class path it is run from.
 */
public class EnginesTest {

	private static int scanned;

	@Engines.RegistersEngineImplementations
	public static void countScans() {
		scanned++;
	}

	@Test
	public void scanCallsTheRegistrationMethods() throws Exception {
		Engines.scanClasspathForAndRegisterEngineImplementations();
		assertEquals(1, scanned);
	}
}
