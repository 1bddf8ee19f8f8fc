/*
 * Registers the engine implementation class for each engine constant and builds the feature map
 * for a given data engine from its test data. The registration method passes each engine constant
 * to Engines.registerImplementation along with the class that handles it, and several constants
 * share one class. getEngineFeatures asks the EngineTestData singleton for four kinds of test
 * arrays. For each array that exists, it stores a Torriza feature object under the generic feature
 * class, so callers look a feature up by the generic type and get the Torriza object.
 */
package itec.v.elec.engine.nav.data;

import itec.util.HashMapK;
import itec.util.MapK;
import itec.v.elec.STask;
import itec.v.elec.engine.DEngine;
import itec.v.elec.engine.EngineFeature;
import itec.v.elec.engine.EngineTestData;
import itec.v.elec.engine.Engines;
import itec.v.elec.engine.feature.ActuatorFeature;
import itec.v.elec.engine.feature.CoolantControlFeature;
import itec.v.elec.engine.feature.KOERActuatorFeature;
import itec.v.elec.engine.feature.KOERBBDeaerationFeature;
import itec.v.elec.engine.nav.feature.TorrizaActuatorFeature;
import itec.v.elec.engine.nav.feature.TorrizaCoolantControlFeature;
import itec.v.elec.engine.nav.feature.TorrizaKOERActuatorFeature;
import itec.v.elec.engine.nav.feature.TorrizaKOERBBDeaerationFeature;
import itec.v.elec.engine.nav.i766.I766Engine;
import itec.v.elec.engine.nav.j1708.J1708Engine;
import itec.v.elec.engine.nav.j1708.specific.EcmIdmJ1708Engine;
import itec.v.elec.engine.nav.j1708.specific.I313Engine;
import itec.v.elec.engine.nav.j1708.specific.ThreeBoxEngine;
import itec.v.elec.engine.nav.j1939.specific.B718Engine;
import itec.v.elec.engine.nav.j1939.specific.FreezeFrame2013Engine;
import itec.v.elec.engine.nav.j1939.specific.I326Engine;
import itec.v.elec.engine.nav.j1939.specific.I334Engine;
import itec.v.elec.engine.nav.j1939.specific.I367Engine;
import itec.v.elec.engine.nav.j1939.specific.I746Engine;
import itec.v.elec.engine.nav.j1939.specific.I764Engine;
import itec.v.elec.engine.nav.j1939.specific.I783Engine;
import itec.v.elec.engine.nav.j1939.specific.J1939FreezeFrame;
import itec.v.elec.engine.nav.j1939.specific.J1939SimEngine;

/**
 * Torriza engine registrations and the construction of per-engine feature maps.
 */
public class TorrizaData {
    /**
     * Each of the 34 engine constants here is registered exactly once, and the mapping is many to
     * one; for example I783Engine serves i783, b716, i770, ct11, ct15 and military13.
     */
    @Engines.RegistersEngineImplementations
    public static void registerCDRIFEngineImplementations() {
        Engines.registerImplementation(Engines.i63BX, ThreeBoxEngine.class);
        Engines.registerImplementation(Engines.v83BX, ThreeBoxEngine.class);
        // J1708Engine is registered for six constants: i308, t444e, i341, i1300EDI, v136 and
        // j1708SIM.
        Engines.registerImplementation(Engines.i308, J1708Engine.class);
        Engines.registerImplementation(Engines.t444e, J1708Engine.class);
        Engines.registerImplementation(Engines.i313, I313Engine.class);
        Engines.registerImplementation(Engines.i341, J1708Engine.class);
        Engines.registerImplementation(Engines.v126, EcmIdmJ1708Engine.class);
        Engines.registerImplementation(Engines.v128, EcmIdmJ1708Engine.class);
        // v155, v134 and v152 share J1939FreezeFrame, while v179 is registered separately with
        // FreezeFrame2013Engine.
        Engines.registerImplementation(Engines.v155, J1939FreezeFrame.class);
        Engines.registerImplementation(Engines.v134, J1939FreezeFrame.class);
        Engines.registerImplementation(Engines.v152, J1939FreezeFrame.class);
        Engines.registerImplementation(Engines.i326, I326Engine.class);
        Engines.registerImplementation(Engines.i334, I334Engine.class);
        Engines.registerImplementation(Engines.i766, I766Engine.class);
        Engines.registerImplementation(Engines.i783, I783Engine.class);
        Engines.registerImplementation(Engines.i355, I334Engine.class);
        Engines.registerImplementation(Engines.b718, B718Engine.class);
        Engines.registerImplementation(Engines.b716, I783Engine.class);
        Engines.registerImplementation(Engines.i770, I783Engine.class);
        Engines.registerImplementation(Engines.ct764, I764Engine.class);
        Engines.registerImplementation(Engines.ct718, B718Engine.class);
        Engines.registerImplementation(Engines.ct11, I783Engine.class);
        Engines.registerImplementation(Engines.ct15, I783Engine.class);
        Engines.registerImplementation(Engines.military13, I783Engine.class);
        Engines.registerImplementation(Engines.i1300EDI, J1708Engine.class);
        Engines.registerImplementation(Engines.i1600EDI, I313Engine.class);
        Engines.registerImplementation(Engines.b764, I764Engine.class);
        Engines.registerImplementation(Engines.i367, I367Engine.class);
        Engines.registerImplementation(Engines.i746, I746Engine.class);
        Engines.registerImplementation(Engines.v179, FreezeFrame2013Engine.class);
        Engines.registerImplementation(Engines.v136, J1708Engine.class);
        Engines.registerImplementation(Engines.i335, EcmIdmJ1708Engine.class);
        // j1939SIM gets its own J1939SimEngine class, whereas j1708SIM on the next line reuses the
        // J1708Engine class.
        Engines.registerImplementation(Engines.j1939SIM, J1939SimEngine.class);
        Engines.registerImplementation(Engines.j1708SIM, J1708Engine.class);
    }

    /**
     * Builds a new map on every call. Each of the four test arrays is fetched for dataEngine; a
     * null array adds no entry, while an empty non-null array still adds its feature. For example,
     * an engine with only actuator and coolant tests yields a map with just the ActuatorFeature
     * and CoolantControlFeature keys.
     */
    @SuppressWarnings("unchecked")
    public static MapK<Class<? extends EngineFeature>, EngineFeature> getEngineFeatures(DEngine dataEngine) {
        EngineTestData engineTestData = EngineTestData.getInstance();

        STask[] actuatorTests = engineTestData.getActuatorTests(dataEngine);
        STask[] koerActuatorTests = engineTestData.getKOERActuatorTests(dataEngine);
        STask[] coolantTests = engineTestData.getCoolantTests(dataEngine);
        STask[] koerDaerationTests = engineTestData.getKOERDaerationTests(dataEngine);

        // Keys are the generic feature classes and values are Torriza feature objects, so a lookup
        // by ActuatorFeature.class returns a TorrizaActuatorFeature.
        MapK<Class<? extends EngineFeature>, EngineFeature> featureMap = new HashMapK<Class<? extends EngineFeature>, EngineFeature>();

        if(actuatorTests != null)
            featureMap.put(ActuatorFeature.class, new TorrizaActuatorFeature(actuatorTests));
        if(koerActuatorTests != null)
            featureMap.put(KOERActuatorFeature.class, new TorrizaKOERActuatorFeature(koerActuatorTests));
        if(coolantTests != null)
            featureMap.put(CoolantControlFeature.class, new TorrizaCoolantControlFeature(coolantTests));
        if(koerDaerationTests != null)
            featureMap.put(KOERBBDeaerationFeature.class, new TorrizaKOERBBDeaerationFeature(koerDaerationTests));

        // When all four arrays are null the result is an empty map, not null.
        return featureMap;
    }

}
