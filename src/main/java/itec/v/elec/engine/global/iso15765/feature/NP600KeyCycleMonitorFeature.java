/*
 * Decides whether the ignition key is on by sending one KWP2000 request through an ISO 15765
 * translator on the engine's bus and reading the reply. If no reply arrives within three seconds,
 * the key counts as off. A reply counts as on only when its byte 1 is zero, and replies with
 * negative code 0x21 are resent until something else comes back.
 */
package itec.v.elec.engine.global.iso15765.feature;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import itec.util.adapter.Bus;
import itec.util.adapter.ISO15765Translator;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.global.iso15765.NP600Engine;

import java.util.concurrent.TimeUnit;

/**
 * NP600 key cycle monitor feature implementation.
 * 
 */
public class NP600KeyCycleMonitorFeature implements KeyCycleMonitorFeature
{
    private final Bus bus;
    
    /**
     * Construct an NP600 key cycle monitor feature.
     */
    public NP600KeyCycleMonitorFeature(NP600Engine engine)
    {
        this.bus = Preconditions.checkNotNull(engine).getBus();
    }
    
    @Override
    public boolean isKeyOn()
    {
        final Packet request = sendAndWait(new byte[]{}, 3000);
        // A null result means nothing came back in time, so the key reads as off; otherwise byte 1
        // must be 0.
        return request != null && request.get8(1) == 0;
    }
    
    private Packet sendAndWait(byte[] message, int waitTime)
    {
        final Packet request = PacketImpl.newKWP2000(false, 0, 0, 0L, message);
        // A new translator is built on every call, so no translator state carries from one key
        // check to the next.
        final ISO15765Translator t = new ISO15765Translator(bus, 0, 0xF1, 200, 120);
        Packet result = t.sendAndWait(request, waitTime);
        
        // Resend while the ECU answers with a negative response code 0x21
        while (result != null && result.get8(0) == 0x7F && (result.get8(2) == 0x21))
        {
            // The loop ends only when a reply is missing or no longer matches the 0x7F/0x21
            // pattern.
            Uninterruptibles.sleepUninterruptibly(10L, TimeUnit.MILLISECONDS);
            result = t.sendAndWait(request, waitTime);
        }
        
        return result;
    }
}
