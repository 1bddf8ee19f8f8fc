package itec.v.elec.engine.global.iso15765.feature;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.torriza.vei.gordon.DEngine;
import com.torriza.vei.gordon.Flasher;
import com.torriza.vei.gordon.mwm.KWP2kState;
import com.torriza.vei.gordon.mwm.NP600Flasher;
import com.torriza.vei.util.mem.MemoryFileReader;
import com.torriza.vei.vehicle.elec.SGlobal;

import itec.util.ProgressListener;
import itec.v.elec.engine.UpgradeRules;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.global.iso15765.NP600Engine;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

/**
 * NP600 implementation of the EngineFlashFeature interface.
 */
public class NP600FlashFeature implements EngineFlashFeature
{
    private static Logger log = Logger.getLogger(NP600FlashFeature.class);
    private final NP600Engine engine;
    private final SGlobal batteryVoltageGlobal;
    private final NP600Flasher flasher;
    private String moduleSerialNumber;

    /**
     * Create a flash feature for the NP600 engine.
     */
    public NP600FlashFeature(NP600Engine engine, 
                             Callable<byte[]> programmingPasswordCallable,
                             List<Integer> lids)
    {
        this.engine = Preconditions.checkNotNull(engine, "Engine may not be null.");
        batteryVoltageGlobal = engine.getSSignalById(11036);
        this.flasher = new NP600Flasher(engine.getBus(), DEngine.findDEngine(DEngine.ModuleType.MF32), 
                                        programmingPasswordCallable, lids);
    }

    /**
     * Attempt to load the given programming defaults into the calibration on the ECM 
     * and confirm (via reading back after programming) that the correct calibration
     * has been successfully burned to the ECM.
     * @param canCycleKey CanCycleKey object from keycycle notification. Use this to complete the flash.
     * @param progressListener Progress listener for reporting progress.
     * @param calibrationMap Map from ModuleType to new calibration. 
     * @throws ProgrammingException Thrown if the programming of the calibration fails.
     */
    @Override
    public void flash(KeyCycleMonitorFeature.CanCycleKey canCycleKey, ProgressListener progressListener, Map<DEngine.ModuleType, String> calibrationMap) throws Flasher.ProgrammingException
    {
        if(calibrationMap == null || Strings.isNullOrEmpty(calibrationMap.get(DEngine.ModuleType.MF32)))
        {
            throw new Flasher.ProgrammingException("No new calibration to program.");
        }

        try
        {
            final String ecuCalibrationUpgrade = calibrationMap.get(DEngine.ModuleType.MF32);
            progressListener.setProgress(""+ecuCalibrationUpgrade.trim(), 0.0);
            flasher.program(progressListener, new MemoryFileReader(UpgradeRules.getStreamForCal(ecuCalibrationUpgrade)));
        }
        catch (IOException e)
        {
            log.error("Encountered an error while flashing.", e);
            throw new Flasher.ProgrammingException(e.getMessage());
        }
    }

    /**
     * Read back the engine state.  It is assumed that the new calibration will erase all
     * adjustments.  Therefore this method will allow the retrieval of a memento object that
     * may be used to restore the adjustable calibration parameters.
     * @param progressListener Progress listener for reporting progress.
     * @param moduleSet Set of modules to be flashed.
     * @return An engine state that will allow all restorable parameters to be restored.
     * @throws ProgrammingException Thrown if the programming of the calibration fails.
     */
    @Override
    public Object readEngineState(ProgressListener progressListener, Collection<DEngine.ModuleType> moduleSet) throws Flasher.ProgrammingException
    {
        return flasher.readState(progressListener);
    }

    /**
     * Restore the adjusted parameters from the given stored engine state.  Given that the 
     * flash may have failed or partially succeeded, some of the settings may not be recoverable.
     * This method will return true, unless no settings can be restored.  In some cases the 
     * calibration may not allow the settings to be restored between engine disassembly and 
     * repair. This may be acceptable in some cases.  There will be a separate method for 
     * determining whether the restore should be attempted after a failed calibration. 
     * @param progressListener Progress listener for reporting progress.
     * @param state Engine state object to be used for restoring adjustable parameters.
     * @return true, if at least some settings were able to be restored. false, to indicate that 
     * no settings were able to be restored.
     * @throws ProgrammingException Thrown if an unexpected error occurs during the parameter 
     * restore.
     */
    @Override
    public boolean writeEngineState(ProgressListener progressListener, Object state) throws Flasher.ProgrammingException
    {
        if(!(state instanceof KWP2kState))
        {
            throw new Flasher.ProgrammingException("Invalid engine state. Unable to restore parameters.");
        }

        flasher.writeState(progressListener, (KWP2kState)state);
        return true;
    }

    /**
     * Get the battery voltage signal of this engine.
     * @return The SGlobal used by this engine for the battery voltage.
     */
    @Override
    public SGlobal getBatteryVoltageGlobal()
    {
        return batteryVoltageGlobal;
    }

    /**
     * Get a map of the currently flashed software ids for all modules in this engine.
     * @return The map of current software ids.
     */
    @Override
    public Map<DEngine.ModuleType, String> getCurrentCalibration()
    {
        final String softwareId = engine.getCalVersion();
        return Collections.singletonMap(DEngine.ModuleType.MF32, softwareId == null ? null : softwareId.trim());
    }

    /**
     * Get calibration update proposed for each module of this engine.
     * @param currentCals Map of current calibrations.
     * @return Map from ModuleType to new calibration.
     */
    @Override
    public Map<DEngine.ModuleType, String> getCalibrationUpdateProposed(String engineSerialNumber, Map<DEngine.ModuleType, String> currentCals)
    {
        if(!engine.isTimedOut())
        {
            String calibrationUpgrade = UpgradeRules.findNewCal(currentCals.get(DEngine.ModuleType.MF32));
            if(!Strings.isNullOrEmpty(calibrationUpgrade))
                return Collections.singletonMap(DEngine.ModuleType.MF32, calibrationUpgrade);
        }
        return Collections.emptyMap();
        
    }

    /**
     * Run commands on the engine.  The sequence supplied will be run inside a thread-safe
     * execution context.
     * @param sequence The list of commands that should be executed.
     */
    @Override
    public <T> Future<T> runCommand(Callable<T> sequence)
    {
        FutureTask<T>future = new FutureTask<T>(sequence);
        engine.runInsideScheduler(future);
        return future;
    }

    /**
     * Provides the module serial number map
     * @return Module specific serial numbers
     */
    @Override
    public Map<DEngine.ModuleType, String> getModuleSerialNumbers()
    {
        return Collections.singletonMap(DEngine.ModuleType.MF32, getModuleSerialNumber());
    }

    @Override
    public boolean checkModuleSerialNumbers(Map<DEngine.ModuleType, String> moduleIdMap) {
        return true;
    }
    private String getModuleSerialNumber()
    {
        if(moduleSerialNumber == null)
        {
            moduleSerialNumber = Futures.getUnchecked(runCommand(new Callable<String>()
            {
                @Override
                public String call() throws Exception
                {
                    return engine.getECMSerialNumber();
                }
            }));
        }

        return moduleSerialNumber;
    }

    @Override
    public DEngine.ModuleType getPrimaryModuleType()
    {
        return DEngine.ModuleType.MF32;
    }
}
