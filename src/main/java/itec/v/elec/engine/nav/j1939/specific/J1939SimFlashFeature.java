/*
 * Flashes a simulated engine through a SimFlasher that works over the engine's bus. flash programs
 * each calibration in turn, and the state read before flashing can be written back afterwards.
 * Serial number calls go through the same single flasher, while the key monitor relies only on the
 * engine's timeout flag.
 */
package itec.v.elec.engine.nav.j1939.specific;

import com.torriza.vei.gordon.DEngine.ModuleType;
import com.torriza.vei.gordon.Flasher.ProgrammingException;
import com.torriza.vei.gordon.sim.SimFlasher;
import com.torriza.vei.util.mem.MemoryFileReader;

import itec.util.ProgressListener;
import itec.v.elec.engine.UpgradeRules;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.nav.TorrizaEngine;
import itec.v.elec.engine.nav.feature.CDRIFFlashFeature;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The flashing of the simulated engine: the nav engines' flash feature with a SimFlasher in place
 * of the module's flasher. The module type keys the calibration maps and names the module in the
 * flashing panel: the simulated engine, with a DCU at 61, is taken for an S4I61, as i367's. Every
 * calibration given is flashed. The key is on while the module is heard on the bus.
 */
public class J1939SimFlashFeature extends CDRIFFlashFeature implements KeyCycleMonitorFeature {

	private SimFlasher flasher;

	public J1939SimFlashFeature(TorrizaEngine engine) {
		super(engine, ModuleType.S4I61);
	}

	/** Made on first use and then kept, as it holds the module's state. */
	protected SimFlasher getFlasher() {
		if (flasher == null) {
			// The flasher is built on the engine's bus at first use, so the engine must have its
			// bus by then.
			flasher = new SimFlasher(getEngine().getBus(), null);
		}
		return flasher;
	}

	@Override
	public void flash(CanCycleKey canCycleKey, ProgressListener pl, Map<ModuleType, String> calibrationMap) throws ProgrammingException {
		// A null or empty map fails at once, before any flasher is made or any progress is
		// reported.
		if (calibrationMap == null || calibrationMap.isEmpty()) {
			throw new ProgrammingException("No new calibration to program.");
		}
		try {
			// The map keys are not used here. Calibrations are programmed in the map's iteration
			// order, each labelled ECM, and the progress restarts at 0 for each one.
			for (String calibration : calibrationMap.values()) {
				pl.setProgress("ECM: " + calibration, 0);
				getFlasher().program(pl, new MemoryFileReader(UpgradeRules.getStreamForCal(calibration)));
			}
		}
		catch (IOException e) {
			// An I/O failure stops the loop, and only its message is carried into the
			// ProgrammingException.
			throw new ProgrammingException(e.getMessage());
		}
	}

	@Override
	public Object readEngineState(ProgressListener pl, Collection<ModuleType> moduleTypes) {
		// The module types are ignored; the flasher's whole state is read.
		return getFlasher().readState(pl);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean writeEngineState(ProgressListener pl, Object state) throws ProgrammingException {
		// Anything but a List, null included, fails before the flasher is touched. Any list is
		// written, and true is always returned.
		if (!(state instanceof List<?>)) {
			throw new ProgrammingException("Invalid intermediate state, unable to restore parameters");
		}
		getFlasher().writeState(pl, (List<SimFlasher.SimParameter>) state);
		return true;
	}

	@Override
	public Map<ModuleType, String> getModuleSerialNumbers() {
		// Returns a single entry, keyed by the primary module type set in the constructor.
		return Collections.singletonMap(getPrimaryModuleType(), getFlasher().getSerialNumber());
	}

	@Override
	public boolean checkModuleSerialNumbers(Map<ModuleType, String> moduleIdMap) {
		// Case is ignored. A map with no entry for the primary module gives false.
		return getFlasher().getSerialNumber().equalsIgnoreCase(moduleIdMap.get(getPrimaryModuleType()));
	}

	@Override
	public boolean isKeyOn() {
		// No request is sent: the key counts as on while the engine's timeout flag is clear.
		return !getEngine().isTimedOut();
	}
}
