/*
 * Resets an engine's trip accumulators over J1939, checks that three confirm parameters read zero,
 * and writes today's date into a reset-date parameter. resetTripAccumulators wraps up to three
 * awaited packet exchanges in a local EngineRequest that it runs through requestAndWait. The
 * request's response field carries the outcome back, and a null field after the wait is reported
 * as a reset timeout. programResetDate formats the current date and hands the one parameter to the
 * shared parameter programming loop.
 */
package itec.v.elec.engine.nav.feature;

import com.torriza.vei.vehicle.SResponse;
import com.torriza.vei.vehicle.elec.SParameter;

import itec.util.Messages;
import itec.util.ProgressListener;
import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.v.elec.SParameters;
import itec.v.elec.engine.EngineRequest;
import itec.v.elec.engine.feature.TripAccumulatorFeature;
import itec.v.elec.engine.nav.TorrizaEngine;
import itec.v.elec.engine.nav.TorrizaResponse;
import itec.v.elec.engine.nav.Resources;

import java.awt.Window;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Trip accumulator support for a Torriza engine: a three-request J1939 reset, a check that the
 * confirm parameters read zero, and programming of the reset date.
 */
public class TorrizaTripAccumulatorFeature implements TripAccumulatorFeature {
    private static final Messages messages = Messages.getMessages(Resources.class);

    /**
     * Used to send packets, queue the reset request, look up confirm parameters and program the
     * date.
     */
    private TorrizaEngine engine;
    /**
     * May be null, in which case programResetDate returns without doing anything.
     */
    private SParameter resetDateParameter;

    public TorrizaTripAccumulatorFeature(TorrizaEngine engine, SParameter tripResetDateParameter) {
        this.engine = engine;
        resetDateParameter = tripResetDateParameter;
    }

    @Override
    public SResponse resetTripAccumulators() {
        // Captured before the request is queued, so getTimeStamp reports when the reset was asked
        // for, not when it ran.
        final long now = System.currentTimeMillis();
        class ResetRequest implements EngineRequest {
            TorrizaResponse response;

            @Override
            public void execute() {
                // This same object is changed and resent as the third request, and its id is what
                // the filter compares against the echoed id in acknowledgements.
                PacketImpl packet = PacketImpl.newPacket(Protocol.J1939,
                        0xDE00, Protocol.J1939.getServiceToolAddress(), 0, 7,
                        new int[]{0xF5, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF});
                // Any packet whose low 16 bits of id equal this value is accepted, and its reply
                // is taken as code 0 without reading data bytes.
                int I766_ACK = 65209; // 0xFEB9

                Bus.Filter filter = new Bus.Filter() {
                    @Override
                    public boolean matches(Packet p) {
                        // only responses coming from the engine (source address 0) are accepted
                        if (p.getSourceAddress() != 0) return false;
                        // Masking keeps only the high byte of the low 16 bits, so an id such as
                        // 0xE8F9 passes because 0xE8F9 & 0xFF00 is 0xE800. The 24-bit value at
                        // byte 5 must then equal the first packet's id.
                        boolean sae = (p.getId() & 0xFF00) == 0xE800 && p.get24(5) == packet.getId()
                                && p.get8(4) == Protocol.J1939.getServiceToolAddress();
                        boolean i766 = (p.getId() & 0xFFFF) == I766_ACK;
                        // Same check as above, except byte 4 must be 255 instead of the service
                        // tool address.
                        boolean i783 = (p.getId() & 0xFF00) == 0xE800 && p.get24(5) == packet.getId()
                                && p.get8(4) == 255;
                        // A packet is accepted if any one of the three patterns holds.
                        return sae | i766 | i783;
                    }
                };

                // Stays true when no reply arrives; a missing reply does not stop the sequence,
                // and the flag only picks the timeout message at the end.
                boolean phase1Timeout = true;
                Packet responsePacket = engine.sendAndWait(packet, filter, 1000, 3);
                if (responsePacket != null) {
                    // an I766_ACK packet counts as success, otherwise the first data byte is the response code
                    int responseCode = responsePacket.getId() == I766_ACK ? 0 : responsePacket.get8(0);
                    // Code 0 moves on to the next request. Codes 1 to 3 each map to their own
                    // message, and any other code maps to the unknown-error message. Every nonzero
                    // code ends execute with that code stored in response.
                    switch (responseCode) {
                        case 0: // success, go ahead with the next request
                            phase1Timeout = false;
                            break;
                        case 1:
                            response = new TorrizaResponse(responseCode, messages.msg("J1939Engine.nack_resetting"));
                            return;
                        case 2:
                            response = new TorrizaResponse(responseCode, messages.msg("J1939Engine.access_denied_resetting"));
                            return;
                        case 3:
                            response = new TorrizaResponse(responseCode, messages.msg("J1939Engine.cannot_respond_resetting"));
                            return;
                        default:
                            response = new TorrizaResponse(responseCode, messages.msg("J1939Engine.unknown_trip_reset_error"));
                            return;
                    }
                }

                // Sent even when the first request got no reply, and it is matched by the same
                // filter.
                PacketImpl packet2 = PacketImpl.newPacket(Protocol.J1939,
                        0xDEFE, Protocol.J1939.getServiceToolAddress(), 0, 7,
                        new int[]{0xF7, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF});
                // Set to false only when the second reply decodes to code 0.
                boolean phase2Timeout = true;
                // Waits with 1500 instead of the 1000 used for the first and third requests.
                Packet responsePacket2 = engine.sendAndWait(packet2, filter, 1500, 3);
                if (responsePacket2 != null) {
                    // an I766_ACK packet counts as success, otherwise the first data byte is the response code
                    int responseCode = responsePacket2.getId() == I766_ACK ? 0 : responsePacket2.get8(0);
                    switch (responseCode) {
                        case 0: // success, go ahead with the next request
                            phase2Timeout = false;
                            break;
                        case 1:
                            response = new TorrizaResponse(responseCode, messages.msg("J1939Engine.nack_resetting"));
                            return;
                        case 2:
                            response = new TorrizaResponse(responseCode, messages.msg("J1939Engine.access_denied_resetting"));
                            return;
                        case 3:
                            response = new TorrizaResponse(responseCode, messages.msg("J1939Engine.cannot_respond_resetting"));
                            return;
                        default:
                            response = new TorrizaResponse(responseCode, messages.msg("J1939Engine.unknown_trip_reset_error"));
                            return;
                    }
                }

                // resend the first packet with a different first data byte
                packet.set8(0, 0xF0);
                // The reply to this resend decides the final result. Code 0 here is the only way
                // execute reports success, and the nonzero codes use the restarting messages
                // rather than the resetting ones.
                Packet responsePacket3 = engine.sendAndWait(packet, filter, 1000, 3);
                // With no reply here, the flags pick the message. For example, if the first
                // request timed out and the second returned code 0, phase1Timeout is still true,
                // so the resetting timeout message is used.
                if (responsePacket3 != null) {
                    int responseCode = responsePacket3.getId() == I766_ACK ? 0 : responsePacket3.get8(0);
                    switch (responseCode) {
                        case 0: // success
                            response = new TorrizaResponse(responseCode, messages.msg("Global.success"));
                            return;
                        case 1:
                            response = new TorrizaResponse(responseCode, messages.msg("J1939Engine.nack_restarting"));
                            return;
                        case 2:
                            response = new TorrizaResponse(responseCode, messages.msg("J1939Engine.access_denied_restarting"));
                            return;
                        case 3:
                            response = new TorrizaResponse(responseCode, messages.msg("J1939Engine.cannot_respond_restarting"));
                            return;
                        default:
                            response = new TorrizaResponse(responseCode, messages.msg("J1939Engine.unknown_trip_reset_error"));
                            return;
                    }
                }
                // the last request timed out; report which phase failed
                if (phase1Timeout || phase2Timeout)
                    response = new TorrizaResponse(-1, messages.msg("J1939Engine.time_resettting"));
                else
                    response = new TorrizaResponse(-1, messages.msg("J1939Engine.time_restarting"));
            }

            @Override
            public long getTimeStamp() {
                // Returns the time captured before the request was built.
                return now;
            }
        }
        ResetRequest request = new ResetRequest();
        // If the request does not complete within 60000, response stays null and the caller gets
        // the resetting timeout message with code -1.
        engine.requestAndWait(request, 60000);
        return request.response == null ? new TorrizaResponse(-1, messages.msg("J1939Engine.time_resettting")) : request.response;
    }


    /**
     * Builds a new list on every call. Each findSParameter result is added as is, so entries can
     * be null, and testResetParameters skips them.
     */
    private List<SParameter> getResetConfirmParameters() {
        List<SParameter> l = new ArrayList<SParameter>();
        l.add(engine.findSParameter(0x0053, 0x0C));
        l.add(engine.findSParameter(0x0053, 0x28));
        l.add(engine.findSParameter(0x003A, 0x07));
        return l;
    }

    @Override
    public boolean testResetParameters(ProgressListener progressListener) {
        if (getResetConfirmParameters() == null) return true;
        // Calls the builder again, so it works on a second, freshly built list.
        for (SParameter p : getResetConfirmParameters()) {
            if (p == null) continue;
            // Starts from a fresh read, then keeps polling getValue until it returns a value. The
            // loop only ends with a value or a cancel, so progressListener must not be null.
            Object value = p.getFreshValue();
            while (value == null) {
                if (progressListener.isCanceled()) return false;
                value = p.getValue();
            }
            // Uses Long.equals, so only a Long of zero passes. An Integer 0 or any nonzero value
            // makes the whole test fail at once.
            if (!value.equals(new Long(0))) return false;
        }
        return true;
    }

    @Override
    public void programResetDate(ProgressListener progressListener, Window window) {
        if (resetDateParameter == null) return;
        // Progress jumps straight to the end of the 0 to 1 range, because programming is a single
        // step.
        progressListener.setRange(0.0, 1.0);
        progressListener.setProgress(messages.msg("TripReport.ResetDate"), 1.0);
        // Eight digits, year then two-digit month and two-digit day, taken from the local clock.
        String v = new SimpleDateFormat("yyyyMMdd").format(new Date());
        resetDateParameter.setValue(v);
        // The window's owner is the parent of the programming dialogs; the singleton list is
        // copied into a mutable ArrayList.
        SParameters.programParametersLoop(engine, new ArrayList<SParameter>(Collections.singletonList(resetDateParameter)), window.getParent(), false);
    }

    @Override
    public boolean hasActivityReport() {
        // Always reports that an activity report is available.
        return true;
    }
}
