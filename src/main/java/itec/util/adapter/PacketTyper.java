/*
 * Holds only the PacketTypes enum; the private constructor keeps anyone from making an instance of
 * the holder class.
 */
package itec.util.adapter;

/**
 * The kinds of packet that Protocol.getPacketType tells apart.
 */
public final class PacketTyper {

	private PacketTyper() {
	}

	public enum PacketTypes {
		UNKNOWN,
		DM_1_RESPONSE, DM_2_RESPONSE, DM_6_RESPONSE, DM_12_RESPONSE, DM_23_RESPONSE,
		DM_27_RESPONSE, DM_28_RESPONSE, DM_29_RESPONSE, DM_30_RESPONSE,
		/** Connection management for a broadcast. */
		CMA,
		TP_DATA, TP_RTS, TP_CTS, TP_ACK, TP_ABORT
	}
}
