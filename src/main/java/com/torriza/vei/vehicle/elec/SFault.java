/*
 * Describes a reported trouble code by its failed item, failure mode, module address, message and
 * status. isSameType matches faults by item, mode and module.
 */
package com.torriza.vei.vehicle.elec;

/**
 * A diagnostic trouble code reported by a module.
 */
public interface SFault {

	/** The state of a fault, as the diagnostic message that reported it tells. */
	enum FaultStatus {
		ACTIVE, PENDING, PREVIOUSLY_ACTIVE, HEALING, PERMANENT_ERASED, PENDING_PREVIOUSLY_ACTIVE
	}

	int getId();

	/** @return the failure mode. */
	int getHow();

	/** @return the failed item, such as the SPN. */
	int getWhat();

	int getModuleAddress();

	String getMessage();

	FaultStatus getFaultStatus();

	/** @return true when the other fault is the same failure of the same item in the same module. */
	boolean isSameType(SFault fault);
}
