/*
 * Writes changed engine parameters while the engine is in parameter-programming mode. Construction
 * keeps only the dirty parameters. Execute puts them in one session with the EFRC parameter first.
 * It then enters programming mode for the first parameter's block, makes sure the ECM serial
 * number is known and a customer password exists, and writes each parameter with retries chosen by
 * reply code. Afterwards it ends programming mode, waits for engine traffic, and always hands the
 * collected responses to the listeners, adding a single success response when nothing else was
 * recorded.
 */
package itec.v.elec.engine.nav;

import com.torriza.vei.vehicle.elec.SParameter;

import itec.util.Messages;
import itec.util.ProgressListener;
import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.Protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * program parameters. 
 */
public class TorrizaParameterWriteRequest extends TorrizaEngineRequest {


    private static final Logger logger = Logger.getLogger(TorrizaParameterWriteRequest.class);
    private static final Messages messages = Messages.getMessages(Resources.class);

    private final ProgressListener progressListener;
    private final TorrizaEngine engine;
    private final List<TorrizaParameter> dirtyParameters;

    /**
     * Counted at construction; a successful write calls resetDirty but leaves the parameter in the
     * list, so the count is unchanged after execute.
     */
    public int getDirtyParameterCount()
    {
        return dirtyParameters.size();
    }


    /**
     * create from engine information
     */
    public TorrizaParameterWriteRequest(ProgressListener progressListener, TorrizaEngine engine){
        // Start from an empty list, then collect every dirty parameter of the engine. A parameter
        // that is not a TorrizaParameter throws ClassCastException here.
        this(progressListener, engine, new ArrayList<TorrizaParameter>());

        // getEngine already works here because the delegated constructor set the engine and
        // started dirtyParameters empty from the empty list.
        for(SParameter param : getEngine().getParameters()){
            if(param.isDirty()){
                dirtyParameters.add((TorrizaParameter) param);
            }
        }
    }

    /**
     * create from a limited set of parameters.
     */
    public TorrizaParameterWriteRequest(ProgressListener progressListener, TorrizaEngine engine, List<? extends SParameter> listParameters){
        this.progressListener = progressListener;
        this.engine = engine;
        this.dirtyParameters = new ArrayList<TorrizaParameter>();
        // Only dirty parameters are kept, so getDirtyParameterCount can be 0. A dirty parameter
        // that is not a TorrizaParameter throws ClassCastException.
        for(SParameter parameter : listParameters){
            if(parameter.isDirty()){
                dirtyParameters.add((TorrizaParameter) parameter);
            }
        }
    }

    @Override
    public void execute() {
        ArrayList<TorrizaResponse> responses = new ArrayList<TorrizaResponse>();
        try {

            // This sorts dirtyParameters in place.
            List<List<TorrizaParameter>> sessions = getPPProgSessions(dirtyParameters);

            int totalPackets = 0, count = 0;
            // The range is the parameter count across all sessions, and count advances before each
            // write, so three parameters give range 0 to 3 and progress 0, 1, 2.
            if(getProgressListener() != null){
                for(List<TorrizaParameter> session : sessions){
                    totalPackets += session.size();
                }
                getProgressListener().setRange(0, totalPackets);
            }
            boolean needToEndPPProgMode = true;

            sessionLoop:
            for(List<TorrizaParameter> session : sessions){
                // Sessions are never empty, because getPPProgSessions returns no session at all
                // for an empty list.
                int sessionBlock = session.get(0).getBlock();

                // Programming mode was not entered, so clearing the flag skips both the end step
                // and the bus wait.
                if(!getEngine().startPPProgMode(sessionBlock)){
                    responses.add(new TorrizaResponse(-1, messages.msg("TorrizaParameterWriteRequest.start_program_mode_failed", sessionBlock)));
                    needToEndPPProgMode = false;
                    break;
                }
                // the ECM serial number is needed for programming
                if(getEngine().getECMSerialNumber() == null){
                    new TorrizaParameterReadRequest(getEngine().getECMSerialNumberParameter(), false, 2000, 3).execute();
                    if(getEngine().getECMSerialNumber() == null){
                        getEngine().endPPProgMode();
                        responses.add(new TorrizaResponse(-1, messages.msg("TorrizaParameterWriteRequest.read_ecm_serialnumber_failed")));
                        // This break leaves needToEndPPProgMode true, so the end step after the
                        // loop and the bus wait still run.
                        break;
                    }
                }
                byte[] ecmSN = getEngine().getECMSerialNumberPassword();

                //Before we send any data, we have to make sure the engine has sent its initial password
                if(getEngine().getCustomerPassword() == null && ! getEngine().isForceProgramming()){
                    // Without a customer password and without forced programming, this records
                    // code 1 and leaves the loop without ending programming mode.
                    responses.add(new TorrizaResponse(1, TorrizaEngine.getPPMessage(1)));
                    needToEndPPProgMode = false;
                    break;
                }

                for(TorrizaParameter parameter : session){
                    if(getProgressListener() != null){
                        // Cancelling leaves the flag true, so programming mode is still ended
                        // after the loop.
                        if(getProgressListener().isCanceled()){
                            responses.add(new TorrizaResponse(-1, messages.msg("TorrizaParameterWriteRequest.user_cancelled_programming")));
                            break sessionLoop;
                        }
                        updateProgressListener(messages.msg("TorrizaParameterWriteRequest.programming", parameter.getName()), count++);
                    }
                    TorrizaResponse response = null;
                    int attempts = 0;
                    replyCodeTest:
                    while(true){
                        // The delay runs before every attempt, retries included.
                        getEngine().delayPPProgCommand(sessionBlock);
                        response = getEngine().programParameter(parameter, ITorrizaEngine.TOOL_SN, getEngine().getTotalTattleTale(), ecmSN);
                        // Code 0 clears dirty and moves on, 1 moves to a new customer password, 2
                        // resets the tattle-tale, 14 toggles the customer-programmable flag, and
                        // any other code is recorded before the next parameter.
                        switch(response.getCode()){
                        case 0:
                            parameter.resetDirty();
                            break replyCodeTest;
                        case 1:
                            // set new customer password and try again
                            getEngine().markCurrentPasswordAsUsed();
                            getEngine().setNewCustomerPassword();
                            // Code 1 retries with no attempt limit for as long as a new password
                            // can be set.
                            if(getEngine().getCustomerPassword() == null){
                                responses.add(response);
                                needToEndPPProgMode = false;
                                break sessionLoop;
                            }
                            break;
                        case 2:
                            // reset the tattle tale and try again
                            if(attempts++ > 3){
                                responses.add(response);
                                needToEndPPProgMode = false;
                                break sessionLoop;
                            }
                            getEngine().resetTotalTattleTale();
                            break;
                        case 14:
                            logger.warn("Wrong password level:"+parameter.getId()+" cp:"+parameter.isCustomerProgrammable());
                            // The flag is toggled before the limit check, so it stays toggled even
                            // on the reply that gives up.
                            parameter.setCustomerProgrammable(!parameter.isCustomerProgrammable()); // toggle the customer programable flag and try again
                            if(attempts++ > 3){
                                responses.add(response);
                                needToEndPPProgMode = false;
                                break sessionLoop;
                            }

                            break;
                        default:
                            responses.add(response);
                            break replyCodeTest;
                        }
                    }
                }
            }
            if(needToEndPPProgMode && !getEngine().endPPProgMode()){
                responses.add(new TorrizaResponse(-1, messages.msg("TorrizaParameterWriteRequest.end_program_mode_failed")));
            }

            // The success entry is added only when no other response was recorded.
            if(responses.size() == 0){
                responses.add(new TorrizaResponse(0, messages.msg("TorrizaParameterWriteRequest.success_programming")));
            }

            // wait for traffic from the engine before finishing
            Bus.Filter f = new Bus.Filter(){
                @Override
                public boolean matches(Packet packet) {
                    // Matches J1939 packets from source address 0x00 or J1708 packets from 0x80.
                    boolean j1939Traffic = packet.getProtocol() == Protocol.J1939 && packet.getSourceAddress() == 0x00;
                    boolean j1708Traffic = packet.getProtocol() == Protocol.J1708 && packet.getSourceAddress() == 0x80;
                    return j1939Traffic || j1708Traffic;
                }
            };

            Bus bus = getEngine().getBus();
            if(needToEndPPProgMode && bus != null){
                // A clone of the engine's bus is started, waited on for up to the 10000 timeout,
                // then stopped.
                Bus tempBus = bus.clone();
                tempBus.setRunning(true);
                tempBus.wait(f, 10000);
                tempBus.setRunning(false);
            }

        } finally {
            // Because this runs in finally, listeners still get whatever was collected if an
            // exception escapes.
            notifyListeners(responses);
        }
    }

    protected void updateProgressListener(String msg, int progress){
        if(getProgressListener() != null){
            getProgressListener().setProgress(msg, progress);
        }
    }


    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public TorrizaEngine getEngine() {
        return engine;
    }


    protected List<List<TorrizaParameter>> getPPProgSessions(List<TorrizaParameter> params){
        if(params == null || params.size() == 0){
            return Collections.emptyList();
        }
        // The caller's list is sorted in place by the engine's comparator.
        Collections.sort(params, getEngine().getSpecialOrderParameterComparator());

        // the EFRC parameter goes first, the rest keep the sorted order
        List<TorrizaParameter> orderedParams = new ArrayList<TorrizaParameter>();
        for(TorrizaParameter parameter : params){
            // Matches are put at the front with add(0), so if several share the EFRC id, the later
            // ones end up ahead of the earlier.
            if(parameter.getId() == getEngine().getEFRCParameter().getId()){
                orderedParams.add(0, parameter);
            }
            else{
                orderedParams.add(parameter);
            }
        }

        List<List<TorrizaParameter>> rtn = new ArrayList<List<TorrizaParameter>>();
        // All parameters always form a single session.
        rtn.add(orderedParams);
        return rtn;
    }
}
