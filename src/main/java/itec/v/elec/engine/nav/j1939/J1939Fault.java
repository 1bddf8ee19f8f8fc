/*
 * Turns the faults decoded from a diagnostic message packet into engine-specific fault objects.
 * decodeFaults copies each decoded fault's fields into an object from the caller's factory, and
 * subclasses supply the lookup of the engine type's definition. The fault status is never set
 * here; the engine sets it once it knows every message that reports the fault.
 */
package itec.v.elec.engine.nav.j1939;

import com.torriza.vei.fault.SAEFaultDecoder;
import com.torriza.vei.vehicle.elec.SFault;

import itec.util.Factory;
import itec.util.adapter.Packet;
import itec.util.j1939.PgnMap;
import itec.v.elec.J1939DataFault;

import java.util.ArrayList;
import java.util.List;

/**
 * A J1939 fault of an engine, tied to the engine type's stored definition of it.
 */
public abstract class J1939Fault extends com.torriza.vei.fault.J1939Fault {

	/**
	 * One shared decoder serves every call of decodeFaults.
	 */
	private static final SAEFaultDecoder decoder = new SAEFaultDecoder();

	/** Sets the SPN by number, with its name from the SPN table. */
	public void setSpn(int spn) {
		// Sets both the SPN number and its name, which the SPN map supplies by number.
		setSpnId(spn);
		setSpn(PgnMap.getSpnMap().getK(spn));
	}

	/** @return the engine type's definition of this fault, or null when it has none. */
	public abstract J1939DataFault getJ1939DataFault();

	/**
	 * Reads the faults of a diagnostic message (DM1, DM2 and the others), with the lamps of the
	 * message. The status is left to the caller, as it depends on every message that reports the
	 * fault.
	 *
	 * @param factory makes the faults
	 */
	public static <F extends J1939Fault> List<F> decodeFaults(Factory<F> factory, Packet packet) {
		List<F> faults = new ArrayList<F>();
		for (SFault s : decoder.getFaults(packet)) {
			com.torriza.vei.fault.J1939Fault decoded = (com.torriza.vei.fault.J1939Fault) s;
			// The factory decides the concrete type, which is how J1939EngineImpl attaches its own
			// definition lookup to each fault.
			F fault = factory.newObject();
			fault.setModuleAddress(decoded.getModuleAddress());
			fault.setSpnId(decoded.getSpnId());
			fault.setSpn(decoded.getSpn());
			fault.setJ1939DataFault(decoded.getFault());
			fault.setFmi(decoded.getFmi());
			// The occurrence count is copied too. The engine treats a change in it as a change in
			// its fault list.
			fault.setOccurrenceCount(decoded.getOccurrenceCount());
			fault.setCm(decoded.isCm());
			fault.setMilLamp(decoded.isMilLamp());
			fault.setStopLamp(decoded.isStopLamp());
			fault.setAmberLamp(decoded.isAmberLamp());
			fault.setProtectLamp(decoded.isProtectLamp());
			fault.setMilLampFlash(decoded.getMilLampFlash());
			fault.setStopLampFlash(decoded.getStopLampFlash());
			fault.setAmberLampFlash(decoded.getAmberLampFlash());
			fault.setProtectLampFlash(decoded.getProtectLampFlash());
			faults.add(fault);
		}
		return faults;
	}
}
