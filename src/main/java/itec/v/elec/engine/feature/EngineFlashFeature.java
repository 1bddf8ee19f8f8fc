package itec.v.elec.engine.feature;

import com.torriza.vei.gordon.DEngine.ModuleType;
import com.torriza.vei.gordon.Flasher.ProgrammingException;
import com.torriza.vei.vehicle.elec.SGlobal;

import itec.util.ProgressListener;
import itec.v.elec.engine.EngineFeature;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Reflashes the calibrations of an engine's modules, keeping the adjustable state of the modules
 * across the flash.
 */
public interface EngineFlashFeature extends EngineFeature {

	/**
	 * Programs the calibration given for each module.
	 *
	 * @param canCycleKey asked to cycle the key where the procedure needs it
	 */
	void flash(KeyCycleMonitorFeature.CanCycleKey canCycleKey, ProgressListener pl,
			Map<ModuleType, String> calibrationMap) throws ProgrammingException;

	/**
	 * @return the adjustable state of the modules, Serializable so it can be kept until it is
	 *         written back
	 */
	Object readEngineState(ProgressListener pl, Collection<ModuleType> moduleTypes) throws ProgrammingException;

	/**
	 * Writes back a state readEngineState gave.
	 *
	 * @return true when anything was written
	 */
	boolean writeEngineState(ProgressListener pl, Object state) throws ProgrammingException;

	/** @return the battery voltage, which must stay high enough while flashing. */
	SGlobal getBatteryVoltageGlobal();

	/** @return the calibration each module holds now. */
	Map<ModuleType, String> getCurrentCalibration();

	/** @return the newer calibration for each module that has one; empty when none has. */
	Map<ModuleType, String> getCalibrationUpdateProposed(String engineSerialNumber,
			Map<ModuleType, String> currentCalibration);

	/** Runs a command where the engine's traffic allows it. */
	<T> Future<T> runCommand(Callable<T> sequence);

	Map<ModuleType, String> getModuleSerialNumbers();

	/** @return true when the modules connected are the ones with these serial numbers. */
	boolean checkModuleSerialNumbers(Map<ModuleType, String> moduleIdMap);

	ModuleType getPrimaryModuleType();
}
