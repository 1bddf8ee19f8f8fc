/*
 * Maps a module id to its SAE name by passing it to the J1939 or J1708 name table that matches the
 * protocol; any other protocol gets a message looked up by key.
 */
package itec.util;

import com.torriza.vei.adapter.Resources;

import itec.util.adapter.Protocol;
import itec.util.j1708.J1708ModuleNames;
import itec.util.j1939.J1939ModuleNames;

/* Looks up SAE module names for the given protocol. */
public class SAEModuleNames
{
	private static final Messages msg = Messages.getMessages(Resources.class);

	private SAEModuleNames() {
	}

	public static String getSAEName(int id, Protocol protocol) {
		if (protocol == Protocol.J1939) return J1939ModuleNames.getSAEName(id);
		if (protocol == Protocol.J1708) return J1708ModuleNames.getSAEName(id);
		// A null protocol also lands here, since both equality checks fail for it.
		return msg.msg("SAEModuleNames.unk_protocol");
	}
}
