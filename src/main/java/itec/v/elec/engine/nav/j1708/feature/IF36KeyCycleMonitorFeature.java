/*
 * Judges the key position by sending the engine's module a J1708 request for engine speed and
 * seeing whether anything comes back.
 */
package itec.v.elec.engine.nav.j1708.feature;

import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.nav.j1708.J1708Engine;

/**
 * Tells whether the key is on by whether the engine's module answers a request on J1708.
 */
public class IF36KeyCycleMonitorFeature implements KeyCycleMonitorFeature {

	/** The request PID and the PID asked for, engine speed. */
	private static final int REQUEST_PID = 0x80, ENGINE_SPEED_PID = 190;

	private final J1708Engine engine;

	public IF36KeyCycleMonitorFeature(J1708Engine engine) {
		this.engine = engine;
	}

	@Override
	public boolean isKeyOn() {
		final int module = engine.getAddress();
		Packet request = PacketImpl.newPacket(Protocol.J1708, REQUEST_PID, Protocol.J1708.getServiceToolAddress(), module, 8,
				new byte[] { (byte) ENGINE_SPEED_PID, (byte) module });
		// Any J1708 message from the module counts as the answer, not only engine speed. After
		// three tries of 500 ms each with no answer at all, the key is taken as off.
		return engine.sendAndWait(request, new Bus.Filter() {
			@Override
			public boolean matches(Packet p) {
				return p.getProtocol() == Protocol.J1708 && p.getSourceAddress() == module;
			}
		}, 500, 3) != null;
	}
}
