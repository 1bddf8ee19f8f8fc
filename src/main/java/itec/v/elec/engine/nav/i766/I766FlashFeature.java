/*
 * Reads, proposes, flashes and restores calibrations for an I766 engine across the EIM07, EDC7 and
 * HICM modules. Each module is reached through a flasher that is created on the engine bus the
 * first time it is used and then reused. Current calibrations come from the EIM07 software IDs,
 * and upgrades are looked up through UpgradeRules. Flashing programs EDC7, HICM and then EIM07,
 * with a key cycle before each module. Engine state is read from EIM07 and EDC7 into one list and
 * written back by routing each parameter on its block number.
 */
package itec.v.elec.engine.nav.i766;

import com.torriza.vei.gordon.DEngine.ModuleType;
import com.torriza.vei.gordon.EngineFlasher;
import com.torriza.vei.gordon.Flasher.ProgrammingException;
import com.torriza.vei.gordon.nav.EDC7Flasher;
import com.torriza.vei.gordon.nav.EIMFlasher;
import com.torriza.vei.gordon.nav.HICMFlasher;
import com.torriza.vei.gordon.nav.NavParameter;
import com.torriza.vei.util.mem.MemoryFileReader;

import itec.util.ProgressListener;
import itec.v.elec.engine.UpgradeRules;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature.CanCycleKey;
import itec.v.elec.engine.nav.feature.CDRIFFlashFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
* This feature flashes the I766 EIM07, EDC7 and HICM calibrations.
 */
public class I766FlashFeature extends CDRIFFlashFeature
{
	private static final Logger logger = Logger.getLogger(I766FlashFeature.class);
	
	/**
	 * These fields are null until their getters first run; after that, every call goes to the same
	 * flasher instance.
	 */
	private HICMFlasher hicmFlasher;
	private EIMFlasher eim07Flasher;
	private EDC7Flasher edc7Flasher;
	
	public I766FlashFeature(I766Engine e)
	{
		super(e, ModuleType.EIM07);
	}
	
	private HICMFlasher getHICMFLasher()
	{
		if (hicmFlasher == null) hicmFlasher = (HICMFlasher)EngineFlasher.newInstance(getEngine().getBus(), ModuleType.HICM);
		return hicmFlasher;
	}
	
	private EIMFlasher getEIM07FLasher()
	{
		if (eim07Flasher == null) eim07Flasher = (EIMFlasher)EngineFlasher.newInstance(getEngine().getBus(), ModuleType.EIM07);
		return eim07Flasher;
	}
	
	@Override
	public Map<ModuleType, String> getCurrentCalibration()
	{
		//First get the calibrations known to super.
		Map<ModuleType, String> currentCalibration = new HashMap<ModuleType, String>(super.getCurrentCalibration());
			
		//Next, get the EIM07 and, if reported, the EDC7 calibration.
		String[] ecmCal = getEIM07FLasher().getSoftwareIDs(null);
		// Index 0 is taken as the EIM07 ID and index 1, when present, as EDC7. For example,
		// {"A","B"} yields EIM07=A and EDC7=B, {"A"} yields only EIM07=A, and a null or empty
		// array leaves just super's entries.
		if (ecmCal!=null && ecmCal.length>0)
		{
			currentCalibration.put(ModuleType.EIM07, ecmCal[0]);

			if (ecmCal.length > 1)
			{
				currentCalibration.put(ModuleType.EDC7, ecmCal[1]);
			}
		}
		
		return Collections.unmodifiableMap(currentCalibration);
	}
	
	private EDC7Flasher getEDC7FLasher()
	{
		if (edc7Flasher == null) 
		{
			edc7Flasher = (EDC7Flasher)EngineFlasher.newInstance(getEngine().getBus(), ModuleType.EDC7);
		}
		return edc7Flasher;
	}
	
	@Override
	public Map<ModuleType, String> getCalibrationUpdateProposed(String engineSerialNumber, Map<ModuleType, String> currentCalibration)
	{
		// A TreeMap keeps enum keys in declaration order. Modules whose lookup returns null are
		// left out, so an empty result means nothing to upgrade.
		Map<ModuleType, String> calibrationMap = new TreeMap<ModuleType, String>();
		
		//Get the EIM.
		if(currentCalibration.containsKey(ModuleType.EIM07))
		{
			// The EIM07 lookup takes the engine serial number as well as the current calibration,
			// unlike the EDC7 lookup below.
			String eim07CalibrationUpgrade = UpgradeRules.findNewCal(engineSerialNumber, currentCalibration.get(ModuleType.EIM07));
			
			if (eim07CalibrationUpgrade != null) 
			{
				calibrationMap.put(ModuleType.EIM07, eim07CalibrationUpgrade);
			}
		}
		
		//Next, get the ECM.
		if(currentCalibration.containsKey(ModuleType.EDC7))
		{
			String ecmCalibrationUpgrade = UpgradeRules.findNewCal(currentCalibration.get(ModuleType.EDC7));
			
			if (ecmCalibrationUpgrade != null) 
			{
				calibrationMap.put(ModuleType.EDC7, ecmCalibrationUpgrade);
			}
		}
		
		return Collections.unmodifiableMap(calibrationMap);
	}
	/**
	 * Programs the EDC7, HICM and EIM07 calibrations in that order, cycling the key before each and once at the end.
	 */
	@Override
	public void flash(CanCycleKey canCycleKey, ProgressListener pl, Map<ModuleType, String> calMap) throws ProgrammingException
	{
		//Fail when no calibrations are present.
		if (calMap == null || calMap.size() == 0) 
		{
			// A null or empty map is rejected before any key cycle or programming happens.
			throw new ProgrammingException("No new calibration to program.");
		}
		
		try
		{
			// Modules are programmed in the fixed order EDC7, HICM, EIM07, whatever order the map
			// iterates in.
			if (calMap.containsKey(ModuleType.EDC7))
			{
				keyCycleWithExtraTimeouts(canCycleKey);
				
				String edc7CalibrationUpgrade = calMap.get(ModuleType.EDC7);
				
				// An empty value throws IllegalArgumentException, which the catch below does not
				// handle; any module earlier in the order stays programmed.
				if (edc7CalibrationUpgrade.equals(""))
				{
					//this is an error
					throw new IllegalArgumentException("Bad in calibration map.");
				}
				
				pl.setProgress("ECM: " + edc7CalibrationUpgrade, 0);
				// The calibration stream from UpgradeRules is wrapped in a MemoryFileReader. An
				// IOException from reading it or from programming becomes a ProgrammingException
				// that carries only the message.
				getEDC7FLasher().program(pl, new MemoryFileReader(UpgradeRules.getStreamForCal(edc7CalibrationUpgrade)));
			}

			if (calMap.containsKey(ModuleType.HICM))
			{
				keyCycleWithExtraTimeouts(canCycleKey);
				
				String hicmCalibrationUpgrade = calMap.get(ModuleType.HICM);
				
				if (hicmCalibrationUpgrade.equals(""))
				{
					//this is an error
					throw new IllegalArgumentException("Bad in calibration map.");
				}
				
				pl.setProgress("HICM: " + hicmCalibrationUpgrade, 0);
				getHICMFLasher().program(pl, new MemoryFileReader(UpgradeRules.getStreamForCal(hicmCalibrationUpgrade)));
			}
	
			if (calMap.containsKey(ModuleType.EIM07))
			{
				keyCycleWithExtraTimeouts(canCycleKey);
				
				String eim07CalibrationUpgrade = calMap.get(ModuleType.EIM07);
				
				if (eim07CalibrationUpgrade.equals(""))
				{
					//this is an error
					throw new IllegalArgumentException("Bad in calibration map.");
				}
				
				pl.setProgress("EIM07: " + eim07CalibrationUpgrade, 0);
				getEIM07FLasher().program(pl, new MemoryFileReader(UpgradeRules.getStreamForCal(eim07CalibrationUpgrade)));
			}
			
			// The closing key cycle runs only if at least one of the three modules was programmed.
			// A map holding only other keys programs nothing and cycles nothing.
			if (calMap.containsKey(ModuleType.EDC7) || calMap.containsKey(ModuleType.HICM) || calMap.containsKey(ModuleType.EIM07))
			{
				keyCycleWithExtraTimeouts(canCycleKey);
			}
		}
		catch (IOException e)
		{
			throw new ProgrammingException(e.getMessage());
		}
	}
	
	/**
	 * Turns the key off, waits 10 s, turns it on and waits 3 s, so each call adds at least 13 s.
	 * Any exception, including an interrupt, is logged as a warning and swallowed, so flashing
	 * goes on even if the cycle failed.
	 */
	private void keyCycleWithExtraTimeouts(CanCycleKey canCycleKey) 
	{
		try
		{
			canCycleKey.keyCycle(false);
			Thread.sleep(10000);
			canCycleKey.keyCycle(true);
			Thread.sleep(3000);
		}
		catch (Exception e)
		{
			logger.warn(e);
		}
	}
	
	/**
	 * Reads the EIM07 and EDC7 parameters separately and combines them into a single list of NavParameters.
	 */
	@Override
	public Object readEngineState(ProgressListener pl, Collection<ModuleType> moduleTypes) throws ProgrammingException
	{
		try
		{
			// Waits a fixed 3 s before reading. An interrupt is printed and reading still
			// proceeds.
			Thread.sleep(3000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// EIM07 parameters come first, then EDC7. If moduleTypes contains neither, the list is
		// empty.
		List<NavParameter> stateVariables = new ArrayList<NavParameter>();
		
		if(moduleTypes.contains(ModuleType.EIM07))
		{	
			List<NavParameter> eimStateVariables = getEIM07FLasher().readState(pl);
			
			for (NavParameter parameter : eimStateVariables)
			{
				stateVariables.add(parameter);
			}
		}
		
		if(moduleTypes.contains(ModuleType.EDC7))
		{
			List<NavParameter> edc7StateVariables =getEDC7FLasher().readState(pl);
			
			for (NavParameter parameter : edc7StateVariables)
			{
				stateVariables.add(parameter);
			}
		}
		
		return stateVariables;
	}
	

	
	/**
	 * Restores a list of NavParameters, splitting them between the EDC7 and the EIM07 by parameter block.
	 */
	@Override
	public boolean writeEngineState(ProgressListener pl, Object state) throws ProgrammingException
	{
		if(!(state instanceof List<?>))
		{
			throw new IllegalArgumentException("Passed state is not a List<?>");
		}
		
		if(getEngine() == null)
		{
			throw new ProgrammingException("Invalid intermediate state, unable to restore parameters");
		}
		
		
		// An empty list marks progress complete and returns false without writing anything; any
		// write returns true.
		if(((List<?>) state).size() == 0)
		{
			pl.setRange(0,1);
			pl.setProgress(null, 1);
			return false;
		}
		
		// Every element is checked before anything is written, so one non-NavParameter element
		// aborts the restore with no partial write.
		for(Object o : (List<?>) state)
		{
			if(!(o instanceof NavParameter))
			{
				throw new ProgrammingException("Invalid intermediate state, unable to restore parameters");
			}
		}
		
		List<NavParameter> edc7RestoreState = new ArrayList<NavParameter>();
		List<NavParameter> eimRestoreState = new ArrayList<NavParameter>();
		
		for(NavParameter parameter : (List<NavParameter>) state)
		{
			// A block inside EDC7's inclusive start-to-end range goes to EDC7, and any other block
			// goes to EIM07. For example, with a range of 10 to 20, blocks 10 and 20 go to EDC7
			// and block 21 goes to EIM07.
			if(parameter.getBlock() >= getEDC7FLasher().getParameterBlockStart() &&  parameter.getBlock() <= getEDC7FLasher().getParameterBlockEnd())
			{
				edc7RestoreState.add(parameter);
			}
			else
			{
				eimRestoreState.add(parameter);
			}
		}
		
		// EIM07 is written before EDC7. Each write follows its own 3 s pause and happens only when
		// that module has parameters.
		if(eimRestoreState.size() != 0)
		{
			try
			{
				Thread.sleep(3000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			pl.setProgress("EIM PAR", 0);
			getEIM07FLasher().writeState(pl, eimRestoreState);
		}
		
		if(edc7RestoreState.size() != 0)
		{
			try
			{
				Thread.sleep(3000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			pl.setProgress("EDC7 PAR", 0);
			getEDC7FLasher().writeState(pl, edc7RestoreState);
		}
		
		return true;
	}

	/**
	 * A null cached serial number means not read yet. A read that returns null is retried on the
	 * next call.
	 */
	private String eimSerialNumber = null;
	private String edcSerialNumber = null; 

	@Override
	public Map<ModuleType, String> getModuleSerialNumbers() 
	{
		Map<ModuleType, String> moduleSerialNumbers = new HashMap<ModuleType, String>();

		moduleSerialNumbers.put(ModuleType.EDC7, getEdcSerialNumber());
		moduleSerialNumbers.put(ModuleType.EIM07, getEimSerialNumber());

		return Collections.unmodifiableMap(moduleSerialNumbers);
	}

	@Override
	public boolean checkModuleSerialNumbers(
			Map<ModuleType, String> moduleSerialNumbers) 
	{
		// True only when both module serial numbers were read as non-null and each matches its map
		// entry, ignoring case. A missing map entry gives false, because equalsIgnoreCase(null)
		// returns false.
		return (getEdcSerialNumber() != null && getEimSerialNumber() != null) &&
			(getEimSerialNumber().equalsIgnoreCase(moduleSerialNumbers.get(ModuleType.EIM07)) &&
					getEdcSerialNumber().equalsIgnoreCase(moduleSerialNumbers.get(ModuleType.EDC7)));
	}

	public String getEdcSerialNumber() 
	{
		if (edcSerialNumber == null)
		{
			edcSerialNumber = getEDC7FLasher().getSerialNumber();
		}
		return edcSerialNumber;
	}

	public String getEimSerialNumber() 
	{
		if (eimSerialNumber == null)
		{
			// On the first read, the EDC7 serial is fetched before the EIM07 one, so EDC7 is
			// always queried first.
			getEdcSerialNumber();
			eimSerialNumber = getEIM07FLasher().getSerialNumber();
		}
		return eimSerialNumber;
	}
}
