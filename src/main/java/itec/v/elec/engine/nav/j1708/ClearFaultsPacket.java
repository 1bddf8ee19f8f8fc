/*
 * Builds the request that asks the engine module at address 0x80 to clear its faults, and supplies
 * the filter that picks out that module's 0xC4 reply.
 */
package itec.v.elec.engine.nav.j1708;

import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;

class ClearFaultsPacket extends PacketImpl {

	final J1708Engine engine;
	public ClearFaultsPacket(J1708Engine engine) {
		super(Protocol.J1708, 0xc3, 0xac, 0x80, 8, 4);
		this.engine = engine;
		
		set8(0, 3);	// length
		set8(1, 0x80);	// to ECM (0x80)
		set8(2, 0);
		set8(3, 0x80);
	}
	
	/**
	 * The filter matches on message id 0xC4 and source address 0x80 only, so any 0xC4 from that
	 * module counts as the reply.
	 */
	public Bus.Filter getResponseFilter() {
		return new Bus.Filter() {
			public boolean matches(Packet response) {
				return 0xC4 == response.getId() && response.getSourceAddress() == 0x80;
			}
        };
	}
}
