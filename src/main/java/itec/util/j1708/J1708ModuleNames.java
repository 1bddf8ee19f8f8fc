/*
 * Looks up a fixed table that a static initializer fills once. getSAEName falls back to a
 * localized message for any MID not in the table.
 */
package itec.util.j1708;

import com.torriza.vei.adapter.Resources;

import itec.util.HashMapK;
import itec.util.MapK;
import itec.util.Messages;

/**
 * Names of the common J1708/J1587 message identifiers (MIDs).
 */
public class J1708ModuleNames {
	private static final Messages msg = Messages.getMessages(Resources.class);

	private static final MapK<Integer, String> names = new HashMapK<Integer, String>();
	static {
		names.put(128, "Engine #1");
		names.put(130, "Transmission");
		names.put(136, "Brakes, Antilock/Traction Control #1");
		names.put(140, "Instrument Cluster");
		names.put(142, "Vehicle Management System");
		// 172 is also the example MID in J1708TransportProtocol for this node.
		names.put(172, "Off-Board Diagnostics #1");
		names.put(175, "Engine #2");
		names.put(180, "Off-Board Diagnostics #2");
	}

	private J1708ModuleNames() {
	}

	/**
	 * @return the name, or a text with the number for a MID not in the table.
	 */
	public static String getSAEName(int mid) {
		String name = names.getK(mid);
		// The MID is passed to the message as text, for example "200".
		return name != null ? name : msg.msg("J1708ModuleNames.unknown", String.valueOf(mid));
	}
}
