/*
 * Each sendAndWait builds a J1939toISO15765BusConverter for this module and tool address and sends
 * once. It then keeps reading while the answer is a pending reply, and it stops the converter in
 * every case when done.
 */
package itec.util.adapter;

/**
 * Request and answer in ISO 15765 (keyword services over CAN, PGN 0xDA00) between the service
 * tool and one module. An answer "response pending" (0x7F, service, 0x78) is not the end: the
 * translator waits pendingTimeout ms more for the real answer, at most maxPending times.
 */
public class ISO15765Translator {

	private static final Bus.Filter ANY = new Bus.Filter() {
		public boolean matches(Packet p) {
			return true;
		}
	};

	private final Bus bus;
	private final int moduleAddress;
	private final int toolAddress;
	private final int pendingTimeout;
	private final int maxPending;

	public ISO15765Translator(Bus bus, int moduleAddress, int toolAddress, int pendingTimeout, int maxPending) {
		this.bus = bus;
		this.moduleAddress = moduleAddress;
		this.toolAddress = toolAddress;
		this.pendingTimeout = pendingTimeout;
		this.maxPending = maxPending;
	}

	/**
	 * Sends the packet's data as one ISO 15765 message and waits up to timeout ms for the
	 * module's answer.
	 *
	 * @return the answer (its data is the keyword message), or null when none came.
	 */
	@SuppressWarnings("deprecation")
	public Packet sendAndWait(Packet request, int timeout) {
		J1939toISO15765BusConverter converter = new J1939toISO15765BusConverter(bus, moduleAddress, toolAddress);
		try {
			// ANY takes the first packet the converter delivers as the answer, and the request is
			// sent only once.
			Packet answer = converter.sendAndWait(request, ANY, timeout, 1);
			for (int n = 0; n < maxPending && isPending(answer); n++) {
				Packet next = converter.read(pendingTimeout);
				// With maxPending 3 and pendingTimeout 5000, up to three more 5-second reads
				// follow; if one of them returns nothing, the last pending reply is returned.
				if (next == null) break;
				answer = next;
			}
			return answer;
		} finally {
			converter.setRunning(false);
		}
	}

	private static boolean isPending(Packet p) {
		// Byte 1, the service, is not compared with the request's service.
		return p != null && p.getLength() >= 3 && p.get8(0) == 0x7F && p.get8(2) == 0x78;
	}
}
