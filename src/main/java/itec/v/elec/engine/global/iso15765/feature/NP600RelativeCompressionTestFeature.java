/*
 * Runs a relative compression test on the NP600 engine and returns four per-cylinder values as
 * constant signals. execute starts a helper thread that waits until the engine either has the ECU
 * password or knows it lacks it, then hands a FutureTask to the engine's scheduler. The task
 * enters EOL mode with security and sends a start request. It then polls every 100 ms until a
 * status byte reports completion or a crank timeout. Whatever happens, it finishes by sending a
 * closing request and waiting for the key to read as on. The returned future ends with the result
 * list, or fails with the thrown Error as its cause.
 */
package itec.v.elec.engine.global.iso15765.feature;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.uom.IValueInfo;

import itec.denim.DataAccess;
import itec.denim.Unit;
import itec.util.Messages;
import itec.util.ProgressListener;
import itec.util.adapter.Packet;
import itec.v.RangeValidator;
import itec.v.ValueInfo;
import itec.v.elec.SGlobalConstant;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.feature.RelativeCompressionTestFeature;
import itec.v.elec.engine.global.Resources;
import itec.v.elec.engine.global.iso15765.NP600Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class NP600RelativeCompressionTestFeature implements RelativeCompressionTestFeature
{
    /**
     * Every message key used here starts with this class's name and is looked up in the Resources
     * bundle.
     */
    private static final Messages messages = Messages.getMessages(Resources.class);
    private static final Logger log = Logger.getLogger(NP600RelativeCompressionTestFeature.class);
    /**
     * Both the helper thread and the scheduled task use this engine.
     */
    private final NP600Engine engine;

    /**
     * Construct a NP600 relative compression test implementation.
     */
    public NP600RelativeCompressionTestFeature(NP600Engine engine)
    {
        super();
        this.engine = Preconditions.checkNotNull(engine);
    }

    /**
     * Execute the sequence necessary to perform the relative compression test.
     * @param progressListener The test progress listener.
     * @return A container for the test result.
     */
    @Override
    public Future<List<SGlobal>> execute(final ProgressListener progressListener)
    {
        // The task is built before the thread starts, so execute can return this same instance at
        // once while it runs later in the scheduler.
        final FutureTask<List<SGlobal>> futureTask = new FutureTask<List<SGlobal>>(new Callable<List<SGlobal>>()
        {
            @Override
            public List<SGlobal> call() throws Exception
            {
                // This is fetched before the try so that the finally block can poll the key state
                // whatever path the test takes.
                KeyCycleMonitorFeature keyCycleMonitorFeature = engine.getFeature(KeyCycleMonitorFeature.class);
                try
                {
                    // If the mode cannot be entered, the test stops before any request is sent,
                    // but the finally block still runs.
                    if(!engine.enterEngineModeWithSecurity(NP600Engine.NP600EngineModes.EOLMODE))
                    {
                        throw new Error(messages.msg("NP600RelativeCompressionTestFeature.cannot_enter_security_mode"));
                    }
                    
                    progressListener.setProgress(messages.msg("NP600RelativeCompressionTestFeature.starting_relative_compression_test"), 10.0);
                    Packet reply = engine.smartMsgSendAndWait(new byte[]{});
                    // A first byte of 0x7F marks a KWP2000 negative response, and its byte 2 is
                    // passed into the failure message.
                    if(reply.get8(0) == 0x7F)
                    {
                        throw new Error(messages.msg("NP600RelativeCompressionTestFeature.test_failed_to_start", reply.get8(2)));
                    }
                    
                    progressListener.setProgress(messages.msg("NP600RelativeCompressionTestFeature.crank_engine"), 10.0);
                    
                    // Byte 4 of each status reply decides the outcome: 2 returns the results, 4
                    // fails with a crank timeout, and any other value keeps polling.
                    do
                    {
                        // An interrupt here throws InterruptedException out of call, which fails
                        // the future and still runs the finally block.
                        Thread.sleep(100);
                        reply = engine.smartMsgSendAndWait(new byte[]{});
                        if(reply.get8(0) == 0x7F)
                        {
                            throw new Error(messages.msg("NP600RelativeCompressionTestFeature.test_aborted"));
                        }
                        
                        switch(reply.get8(4))
                        {
                            case 2:
                                progressListener.setProgress(messages.msg("NP600RelativeCompressionTestFeature.test_complete"), 10.0);
                                List<SGlobal> results = new ArrayList<SGlobal>();
                                // Bytes 5 and 6 are read as one big-endian 16-bit value and are
                                // only logged.
                                log.info("CTR_CYL_CMP_TEST_RUN: " + reply.get16BigEndian(5));
                                
                                Unit rpmUnit = Unit.find(DataAccess.getInstance().getEntityManager(), "RPM");
                                
                                // With the same raw and display unit, resolution 1 and offset 0,
                                // each raw byte is shown unchanged as RPM.
                                RangeValidator rangeValidator = new RangeValidator();
                                rangeValidator.setDisplayUnit(rpmUnit);
                                rangeValidator.setRawUnit(rpmUnit);
                                rangeValidator.setResolution(1);
                                rangeValidator.setOffset(0);
                                
                                ValueInfo rpmValueInfo = new ValueInfo();
                                rpmValueInfo.setValidator(rangeValidator);
                                // U8 matches the single-byte values read with get8 below.
                                rpmValueInfo.setConfigType(IValueInfo.ValueType.U8);
                                
                                // The cylinders do not map to the reply bytes in order. Cylinder 1
                                // reads byte 7, cylinder 2 byte 10, cylinder 3 byte 8 and cylinder
                                // 4 byte 9, with ids counting down from 99999.
                                results.add(new SGlobalConstant(99999, messages.msg("NP600RelativeCompressionTestFeature.cylinder", 1), null, rpmValueInfo, reply.get8(7)));
                                results.add(new SGlobalConstant(99998, messages.msg("NP600RelativeCompressionTestFeature.cylinder", 2), null, rpmValueInfo, reply.get8(10)));
                                results.add(new SGlobalConstant(99997, messages.msg("NP600RelativeCompressionTestFeature.cylinder", 3), null, rpmValueInfo, reply.get8(8)));
                                results.add(new SGlobalConstant(99996, messages.msg("NP600RelativeCompressionTestFeature.cylinder", 4), null, rpmValueInfo, reply.get8(9)));
                                return results;
                            case 4:
                                throw new Error(messages.msg("NP600RelativeCompressionTestFeature.crank_timeout"));
                        }
                    }while(true);
                }
                finally
                {
                    // This closing request is sent after success and after every thrown Error. The
                    // task then blocks, checking every 500 ms, until isKeyOn is true, and
                    // interrupts cannot shorten this wait.
                    engine.smartMsgSendAndWait(new byte[]{});
                    while(!keyCycleMonitorFeature.isKeyOn())
                    {
                        Uninterruptibles.sleepUninterruptibly(500L, TimeUnit.MILLISECONDS);
                    }
                }
            }
        });

        // Waiting on a separate thread lets execute return the future without blocking the caller.
        Thread execution = new Thread(new Runnable()
        {            
            @Override
            public void run()
            {
                // The range is 0 to 100, but every later setProgress call in the task passes 10.0.
                progressListener.setRange(0, 100);
                progressListener.setProgress(messages.msg("NP600RelativeCompressionTestFeature.waiting_for_security_mode"), 0);
                // The wait ends as soon as either password flag is true and is checked every 250
                // ms.
                while(!engine.unknownPasswordForECU() && !engine.havePasswordForECU())
                {
                    Uninterruptibles.sleepUninterruptibly(250L, TimeUnit.MILLISECONDS);
                }
                // The test itself runs inside the engine's scheduler, as runCommand does in the
                // flash features, and not on this helper thread.
                engine.runInsideScheduler(futureTask);
            }
        });
        execution.start();
        return futureTask;
    }
}
