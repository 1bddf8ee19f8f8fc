package itec.v.elec.engine.nav.j1708;

import itec.v.elec.engine.nav.ITorrizaEngine;

/**
 * A Torriza engine on J1708.
 */
public interface IJ1708Engine extends ITorrizaEngine {

	/** Asks the module for a PID it sends only on request. */
	void requestPid(int pid);
}
