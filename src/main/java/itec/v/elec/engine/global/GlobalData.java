package itec.v.elec.engine.global;

import itec.v.elec.engine.Engines;
import itec.v.elec.engine.global.iso15765.NP600Engine;
import itec.v.elec.engine.global.iso15765.P1090Engine;
import itec.v.elec.engine.global.kw2k.KWP2KEngine;
import itec.v.elec.engine.global.kw2k.P800Engine;

/**
 * Registers the classes of the global engines, as TorrizaData registers those of the Torriza
 * engines.
 */
public class GlobalData {

	/**
	 * The P418 and P625 engines have no module this tool flashes, so they are plain KWP2000
	 * engines.
	 */
	@Engines.RegistersEngineImplementations
	public static void registerGlobalEngineImplementations() {
		Engines.registerImplementation(Engines.P418V50, KWP2KEngine.class);
		Engines.registerImplementation(Engines.P625V13, KWP2KEngine.class);
		Engines.registerImplementation(Engines.P800V24, P800Engine.class);
		Engines.registerImplementation(Engines.P800V32, P800Engine.class);
		Engines.registerImplementation(Engines.P1090V52, P1090Engine.class);
		Engines.registerImplementation(Engines.NP600E3, NP600Engine.class);
		Engines.registerImplementation(Engines.NP820E4, NP600Engine.class);
		Engines.registerImplementation(Engines.NP600E5, NP600Engine.class);
	}
}
