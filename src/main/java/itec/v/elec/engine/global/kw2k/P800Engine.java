/*
 * Gives a KWP2000 engine its flash feature, its high pressure pump test and its cylinder cutout
 * test, and reads the identification of the module's boot software. getFeature builds a new flash
 * feature on every call. It builds each test only once, under the engine's lock, so later callers
 * share the same test object. Any other feature falls through to KWP2KEngine.
 */
package itec.v.elec.engine.global.kw2k;

import itec.v.elec.engine.EngineFeature;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.CylinderCutoutTestFeature;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.feature.HighPressurePumpTestFeature;
import itec.v.elec.engine.global.kw2k.feature.P800FlashFeature;
import itec.v.elec.engine.global.kw2k.tasks.P800CylinderCutOutTst;
import itec.v.elec.engine.global.kw2k.tasks.P800HighPressureTst;

/**
 * The P800 engine: a KWP2000 engine that is flashed, and whose high pressure pump and cylinders
 * can be tested.
 */
public class P800Engine extends KWP2KEngine {

	/** The readECUIdentification option under which the boot software names itself. */
	private static final int BOOTLOADER_ID = 0x97;

	/**
	 * Null until getFeature is first asked for this test; after that it stays for the engine's
	 * life.
	 */
	private P800HighPressureTst highPressureTest;
	private P800CylinderCutOutTst cylinderCutOutTest;

	public P800Engine(EngineType dataEngine) {
		super(dataEngine);
	}

	/** @return the identification of the module's boot software, or null */
	public String getBootloaderID() {
		return readIdentification(BOOTLOADER_ID);
	}

	/** The tests are kept, so a test's listeners and results stay with the engine. */
	@Override
	public synchronized <T extends EngineFeature> T getFeature(Class<T> feature) {
		if (feature == EngineFlashFeature.class) {
			// Not kept: each call gets a fresh flash feature bound to this engine.
			return feature.cast(new P800FlashFeature(this));
		}
		if (feature == HighPressurePumpTestFeature.class) {
			if (highPressureTest == null) {
				highPressureTest = new P800HighPressureTst(this);
			}
			return feature.cast(highPressureTest);
		}
		if (feature == CylinderCutoutTestFeature.class) {
			if (cylinderCutOutTest == null) {
				cylinderCutOutTest = new P800CylinderCutOutTst(this);
			}
			return feature.cast(cylinderCutOutTest);
		}
		return super.getFeature(feature);
	}
}
