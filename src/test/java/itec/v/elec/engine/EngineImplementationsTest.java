/*
 * Switches data access to memory and registers the engine classes found on the classpath. It then
 * builds every engine constant, checking its class and data name, a few fixed class mappings, and
 * whether a flash feature is present.
 */
package itec.v.elec.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import itec.denim.DataAccess;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.global.iso15765.NP600Engine;
import itec.v.elec.engine.global.iso15765.P1090Engine;
import itec.v.elec.engine.global.kw2k.KWP2KEngine;
import itec.v.elec.engine.global.kw2k.P800Engine;
import itec.v.elec.engine.nav.i766.I766Engine;
import itec.v.elec.engine.nav.i766.I766FlashFeature;

import org.junit.Test;

/**
 * Every engine constant has a registered class, which newInstance builds on the constant's
 * stored definition.
 */
public class EngineImplementationsTest {

	@Test
	public void newInstanceBuildsEachEngineOnItsDefinition() throws Exception {
		// The property is set before both the scan and the first newInstance.
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		Engines.scanClasspathForAndRegisterEngineImplementations();
		for (Engines e : Engines.values()) {
			SEngine engine = e.newInstance();
			// The constant's name labels each assertion, so a failure names the engine.
			assertSame(e.name(), e.getImplementation(), engine.getClass());
			assertEquals(e.name(), engine.getDataEngine().getName());
		}
		assertSame(KWP2KEngine.class, Engines.P418V50.getImplementation());
		assertSame(P800Engine.class, Engines.P800V24.getImplementation());
		assertSame(P1090Engine.class, Engines.P1090V52.getImplementation());
		assertSame(NP600Engine.class, Engines.NP820E4.getImplementation());
		assertSame(I766Engine.class, Engines.i766.getImplementation());
		// i766 offers a flash feature of its own class, while b716 returns null for it.
		assertTrue(Engines.i766.newInstance().getFeature(EngineFlashFeature.class) instanceof I766FlashFeature);
		assertNull("b716 has no module to flash", Engines.b716.newInstance().getFeature(EngineFlashFeature.class));
	}
}
