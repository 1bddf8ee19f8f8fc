/*
 * Flashes a new calibration into one engine module over the engine's bus, and reads, restores and
 * checks that module's state and serial number around the flash. One flasher is created on first
 * use by getEngineFlasher and reused by flash, readEngineState, writeEngineState and the serial
 * lookups. readEngineState also caches the module serial taken from the state list, and
 * checkModuleSerialNumbers compares against that cached value, asking the flasher only when no
 * state read has set it. runCommand wraps a Callable in a FutureTask and queues it on the engine,
 * so the work runs whenever the engine executes that request.
 */
package itec.v.elec.engine.nav.feature;

import com.torriza.vei.gordon.DEngine.ModuleType;
import com.torriza.vei.gordon.EngineFlasher;
import com.torriza.vei.gordon.Flasher.ProgrammingException;
import com.torriza.vei.gordon.nav.CDRIFFlasher;
import com.torriza.vei.gordon.nav.EDC17Flasher;
import com.torriza.vei.gordon.nav.NavParameter;
import com.torriza.vei.util.mem.MemoryFileReader;
import com.torriza.vei.vehicle.elec.SGlobal;

import itec.util.ProgressListener;
import itec.v.elec.engine.EngineRequest;
import itec.v.elec.engine.UpgradeRules;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature.CanCycleKey;
import itec.v.elec.engine.nav.ITorrizaEngine;
import itec.v.elec.engine.nav.TorrizaEngine;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class CDRIFFlashFeature implements EngineFlashFeature {
    private final TorrizaEngine    engine;
    private final ModuleType        moduleType;
    /**
     * Created by the first getEngineFlasher call; the factory result is cast to CDRIFFlasher, so a
     * different flasher type fails with ClassCastException there.
     */
    private CDRIFFlasher            engineFlasher = null;

    public CDRIFFlashFeature(TorrizaEngine engine, ModuleType moduleType){
        this.engine = engine;
        this.moduleType = moduleType;
    }

    public void flash(CanCycleKey canCycleKey,ProgressListener pl,Map<ModuleType,String> calibrationMap)throws ProgrammingException {
        // A null or empty map is rejected before any bus work; a non-empty map without an entry
        // for this module does nothing and returns normally.
        if(calibrationMap==null || calibrationMap.size()==0){
            throw new ProgrammingException("No new calibration to program.");
        }
        try {
            if (calibrationMap.containsKey(moduleType)) {
                String calibrationUpgrade = calibrationMap.get(moduleType);
                // An empty calibration name raises IllegalArgumentException, which the IOException
                // handler below does not convert.
                if (calibrationUpgrade.equals(""))
                    throw new IllegalArgumentException("Null upgradeCalibration in calibration map.");
                pl.setProgress("ECM: " + calibrationUpgrade, 0);
                getEngineFlasher().program(pl, new MemoryFileReader(UpgradeRules.getStreamForCal(calibrationUpgrade)));
            }


        } catch (IOException e) {
            // Failures opening the calibration stream or programming are rethrown as
            // ProgrammingException carrying only the message.
            throw new ProgrammingException(e.getMessage());
        }

    }

    protected CDRIFFlasher getEngineFlasher(){
        if(engineFlasher==null)
            engineFlasher = (CDRIFFlasher) EngineFlasher.newInstance(engine.getBus(), moduleType);
        return engineFlasher;
    }

    private SGlobal batteryVoltageGlobal = null;
    /**
     * The field is refreshed from signal 158 on every call that has an engine; without an engine
     * the field is returned unchanged.
     */
    public SGlobal getBatteryVoltageGlobal() {
        if(engine == null)
            return batteryVoltageGlobal;
        batteryVoltageGlobal =  engine.getSSignalById(158);
        return batteryVoltageGlobal;
    }

    public Map<ModuleType,String> getCurrentCalibration() {
        String softwareId = engine.getSoftwareID();
        // The software id is trimmed, and a null id is kept as a null value in the immutable
        // single-entry map.
        return Collections.singletonMap(moduleType,softwareId==null?null:softwareId.trim());
    }



    /**
     * Returns an empty map when this module has no current calibration or UpgradeRules finds no
     * newer one.
     */
    public Map<ModuleType,String> getCalibrationUpdateProposed(String engineSerialNumber, Map<ModuleType,String> currentCalibration) {
        if(currentCalibration.containsKey(moduleType)){
            String newCal = UpgradeRules.findNewCal(engineSerialNumber, currentCalibration.get(moduleType));
            if(newCal!=null)
                return Collections.singletonMap(moduleType,newCal);
        }
        return Collections.emptyMap();
    }



    public Object readEngineState(ProgressListener pl,Collection<ModuleType> moduleTypes) throws ProgrammingException {
        List<NavParameter> stateVariables = null;
        stateVariables = getEngineFlasher().readState(pl);
        if (stateVariables != null) {
            for (NavParameter pp : stateVariables) {
                // Only the first parameter in block 0x42 at level 1 is used; the break below stops
                // the scan there.
                if (pp.getBlock() == 0x42 && pp.getLevel() == 1) {
                    if (getEngineFlasher() instanceof EDC17Flasher) {
                        // For EDC17 flashers each byte is written as its two nibbles in decimal,
                        // so 0x12 gives "12" and 0x3A gives "310".
                        byte[] data = pp.getData();
                        StringBuffer sb = new StringBuffer(data.length * 2);
                        for (int i = 0; i < data.length; i++) {
                            sb.append(Integer.toString(data[i] >>> 4 & 0xF));
                            sb.append(Integer.toString(data[i] & 0xF));
                        }
                        moduleSerialNumber = sb.toString().trim();
                    } else {

                        // Otherwise the raw bytes are read as text in the platform default charset
                        // and trimmed.
                        moduleSerialNumber = new String(pp.getData()).trim();
                    }
                    break;
                }
            }
        }
        // The whole list is handed back as an opaque state object for a later writeEngineState
        // call.
        return stateVariables;
    }



    public boolean writeEngineState(ProgressListener pl,Object state) throws ProgrammingException {
        if(!(state instanceof List<?>))
            throw new IllegalArgumentException("Passed state is not a List<?>");
        if(engine==null || !(state instanceof List<?>))
            throw new ProgrammingException("Invalid intermediate state, unable to restore parameters");
        // An empty saved state writes nothing, drives the progress bar to full and reports false.
        if(((List<?>)state).size()==0){
            pl.setRange(0, 1);
            pl.setProgress(null,1);
            return false;
        }
        for(Object o:((List<?>)state)){
            if(!(o instanceof NavParameter)){
                throw new ProgrammingException("Invalid intermediate state, unable to restore parameters");
            }
        }
        // The unchecked cast rests on the element check above.
        @SuppressWarnings("unchecked") List<NavParameter> restoreState = (List<NavParameter>) state;
        getEngineFlasher().writeState(pl, restoreState);
        return true;
    }

    /**
     * The sequence runs on whatever thread executes the engine's request queue; the returned
     * Future completes only after that.
     */
    public <T> Future<T> runCommand(final Callable<T> sequence) {
        final FutureTask<T> task = new FutureTask<T>(sequence);
        final EngineRequest engineFlashRequest = new EngineRequest() {
            private final long timeStamp = System.currentTimeMillis();
            public long getTimeStamp() { return timeStamp; }
            public void execute() {
                task.run();
            }
        };
        engine.enqueueRequest(engineFlashRequest);
        return task;
    }

    private String moduleSerialNumber = null;
    public boolean checkModuleSerialNumbers(Map<ModuleType,String> moduleIdMap) {
        String moduleSerialNumber = getModuleSerialNumber();
        // False when no serial is known or the map has no entry for this module; the match ignores
        // case.
        return moduleSerialNumber!=null && moduleSerialNumber.equalsIgnoreCase(moduleIdMap.get(getPrimaryModuleType()));
    }

    public Map<ModuleType,String> getModuleSerialNumbers() {
        // Always asks the flasher directly, bypassing the serial cached by readEngineState.
        return Collections.singletonMap(moduleType,getEngineFlasher().getSerialNumber());
    }

    private String getModuleSerialNumber() {
        if(moduleSerialNumber ==null)
            moduleSerialNumber = getEngineFlasher().getSerialNumber();
        return moduleSerialNumber;
    }

    public ModuleType getPrimaryModuleType(){
        return moduleType;
    }

    protected ITorrizaEngine getEngine() {return engine;}
}
