/*
 * Models a fault read from a J1708 module and decodes a diagnostic code message into such faults,
 * which the caller's factory makes. A fault belongs to a SID when sid is non-zero and to a PID
 * otherwise, and getId, getWhat and getMessage choose the same way. isSameType relies on
 * compareTo, so status and occurrence count play no part in it.
 */
package itec.v.elec.engine.nav.j1708;

import com.torriza.vei.vehicle.elec.SFault;

import itec.util.Factory;
import itec.util.Messages;
import itec.util.adapter.Packet;
import itec.v.elec.J1708DataFault;
import itec.v.elec.engine.nav.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * A J1708 fault: the module (MID), the failed parameter (PID) or subsystem (SID), and the failure
 * mode (FMI).
 */
public abstract class J1708Fault implements SFault, Comparable<J1708Fault> {

	private static final Messages messages = Messages.getMessages(Resources.class);

	/** Bits of a diagnostic code: count follows, inactive, SID rather than PID, PID of page 2, FMI. */
	private static final int COUNT_FOLLOWS = 0x80, INACTIVE = 0x40, IS_SID = 0x20, PAGE_2 = 0x10, FMI = 0x0F;

	private int mid;
	private int sid;
	private int pid;
	private int fmi;
	private int occurrenceCount = -1;
	private FaultStatus faultStatus;

	/** @return the engine type's definition of this fault, or null when it has none. */
	public abstract J1708DataFault getJ1708DataFault();

	/**
	 * Reads a diagnostic code message (PID 194): a byte count, then for each fault a PID or SID,
	 * its diagnostic code and, when the code says so, an occurrence count.
	 *
	 * @param factory makes the faults
	 */
	public static List<J1708Fault> decodeFaults(Factory<J1708Fault> factory, Packet packet) {
		List<J1708Fault> faults = new ArrayList<J1708Fault>();
		// The byte count bounds the walk, clipped to the packet: a 7-byte packet whose first byte
		// is 4 gives end 5, and an empty packet gives 0 and no faults.
		int end = packet.getLength() > 0 ? Math.min(packet.getLength(), 1 + packet.get8(0)) : 0;
		// Each fault needs at least its id byte and its code byte. With end 5, faults start at
		// bytes 1 and 3, and a lone trailing byte is ignored.
		for (int i = 1; i + 1 < end;) {
			int id = packet.get8(i++);
			int code = packet.get8(i++);
			J1708Fault fault = factory.newObject();
			fault.mid = packet.getSourceAddress();
			if ((code & IS_SID) != 0) {
				fault.sid = id;
			} else {
				// Page 2 adds 256, so id 100 with code 0x13 gives PID 356 with FMI 3.
				fault.pid = id + ((code & PAGE_2) != 0 ? 256 : 0);
			}
			fault.fmi = code & FMI;
			// A count that the code promises but the packet lacks leaves the count at -1.
			if ((code & COUNT_FOLLOWS) != 0 && i < end) {
				fault.occurrenceCount = packet.get8(i++);
			}
			// Code 0xA3 sets count follows and SID but not inactive, so it gives an active SID
			// fault with FMI 3.
			fault.faultStatus = (code & INACTIVE) != 0 ? FaultStatus.PREVIOUSLY_ACTIVE : FaultStatus.ACTIVE;
			faults.add(fault);
		}
		return faults;
	}

	@Override
	public int getModuleAddress() {
		return mid;
	}

	/** @return the SID, or 0 for a fault of a PID */
	public int getSid() {
		return sid;
	}

	/** @return the PID, or 0 for a fault of a SID */
	public int getPid() {
		return pid;
	}

	public int getFmi() {
		return fmi;
	}

	/** @return how often the fault happened, or -1 when the module did not say */
	public int getOccurrenceCount() {
		return occurrenceCount;
	}

	public void setOccurrenceCount(int occurrenceCount) {
		this.occurrenceCount = occurrenceCount;
	}

	@Override
	public FaultStatus getFaultStatus() {
		return faultStatus;
	}

	public void setFaultStatus(FaultStatus faultStatus) {
		this.faultStatus = faultStatus;
	}

	@Override
	public int getId() {
		// The module address fills the high bits, and SIDs carry 0x8000 to keep them apart from
		// PIDs: MID 128 with SID 5 gives 0x808005, and MID 128 with PID 356 gives 0x800164.
		return mid << 16 | (sid != 0 ? 0x8000 | sid : pid);
	}

	@Override
	public int getHow() {
		return fmi;
	}

	@Override
	public int getWhat() {
		return sid != 0 ? sid : pid;
	}

	@Override
	public String getMessage() {
		return sid != 0 ? messages.msg("J1708Fault.sid", sid, fmi) : messages.msg("J1708Fault.pid", pid, fmi);
	}

	@Override
	public boolean isSameType(SFault fault) {
		return fault instanceof J1708Fault && compareTo((J1708Fault) fault) == 0;
	}

	/** Orders by module, SID, PID and FMI. */
	@Override
	public int compareTo(J1708Fault o) {
		int c = Integer.compare(mid, o.mid);
		c = c != 0 ? c : Integer.compare(sid, o.sid);
		c = c != 0 ? c : Integer.compare(pid, o.pid);
		return c != 0 ? c : Integer.compare(fmi, o.fmi);
	}

	@Override
	public String toString() {
		return getMessage() + " (MID " + mid + ", " + faultStatus + ")";
	}
}
