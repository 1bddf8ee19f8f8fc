/*
 * Reports the key as on when a KWP2000 request sent through an ISO 15765 translator on the
 * engine's bus gets any reply within three seconds. The reply's contents are not checked and
 * nothing is resent.
 */
package itec.v.elec.engine.global.iso15765.feature;

import com.google.common.base.Preconditions;

import itec.util.adapter.Bus;
import itec.util.adapter.ISO15765Translator;
import itec.util.adapter.PacketImpl;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.global.iso15765.P1090Engine;

/**
 * P1090 key cycle monitor feature implementation.
 *
 */
public class P1090KeyCycleMonitorFeature implements KeyCycleMonitorFeature
{
    private final Bus bus;

    /**
     * Construct a P1090 key cycle monitor feature.
     */
    public P1090KeyCycleMonitorFeature(P1090Engine engine)
    {
        this.bus = Preconditions.checkNotNull(engine).getBus();
    }

    @Override
    public boolean isKeyOn()
    {
        final ISO15765Translator translator = new ISO15765Translator(bus, 0, 250, 200, 120);
        // A null from sendAndWait means no reply, which reads as key off.
        return translator.sendAndWait(PacketImpl.newKWP2000(false, 0, 241, 0L, new byte[]{}), 3000) != null;
    }
}
