/*
 * Holds two fixed lookup tables, built once when the class loads, that map each fault status to a
 * set of integer DM identifiers. One table gives the DMs that carry a status and the other gives
 * the DMs to ignore for it, and both have entries for the same six statuses. The getters hand out
 * the stored sets and key view directly, and getAllPossibleFaultDMs merges every set from both
 * tables into one.
 */
package itec.v.elec.engine.nav.data;

import com.torriza.vei.vehicle.elec.SFault.FaultStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FaultData {

	/**
	 * Public and static, so every caller shares these maps and the sets inside them; a change made
	 * through any getter's result is seen everywhere.
	 */
	public static HashMap<FaultStatus, HashSet<Integer>> faultDMs = null;
	public static HashMap<FaultStatus, HashSet<Integer>> faultIgnoreDMs = null;

	static {
		// Populate the DM ignore list for each type of DM status
		FaultData.faultIgnoreDMs = new HashMap<FaultStatus, HashSet<Integer>>();
		HashSet<Integer> pendingIgnore = new HashSet<Integer>();
		pendingIgnore.add(65231);
		pendingIgnore.add(64896);
		FaultData.faultIgnoreDMs.put(FaultStatus.PENDING, pendingIgnore);
		HashSet<Integer> activeIgnore = new HashSet<Integer>();
		activeIgnore.add(65236);
		activeIgnore.add(64896);
		FaultData.faultIgnoreDMs.put(FaultStatus.ACTIVE, activeIgnore);
		HashSet<Integer> healingIgnore = new HashSet<Integer>();
		healingIgnore.add(64896);
		FaultData.faultIgnoreDMs.put(FaultStatus.HEALING, healingIgnore);
		HashSet<Integer> previouslyActiveIgnore = new HashSet<Integer>();
		previouslyActiveIgnore.add(64949);
		FaultData.faultIgnoreDMs.put(FaultStatus.PREVIOUSLY_ACTIVE, previouslyActiveIgnore);
		// Present but empty, so getFaultIgnoreDMs(PERMANENT_ERASED) returns an empty set rather
		// than null.
		HashSet<Integer> permanentErasedIgnore = new HashSet<Integer>();
		FaultData.faultIgnoreDMs.put(FaultStatus.PERMANENT_ERASED, permanentErasedIgnore);
		HashSet<Integer> pendingPreviouslyActiveIgnore = new HashSet<Integer>();
		pendingPreviouslyActiveIgnore.add(65231);
		pendingPreviouslyActiveIgnore.add(64949);
		FaultData.faultIgnoreDMs.put(FaultStatus.PENDING_PREVIOUSLY_ACTIVE, pendingPreviouslyActiveIgnore);

		// Populate the DM type for each type of status
		FaultData.faultDMs = new HashMap<FaultStatus, HashSet<Integer>>();
		HashSet<Integer> pending = new HashSet<Integer>();
		pending.add(64898);
		FaultData.faultDMs.put(FaultStatus.PENDING, pending);
		HashSet<Integer> active = new HashSet<Integer>();
		active.add(65226);
		FaultData.faultDMs.put(FaultStatus.ACTIVE, active);
		HashSet<Integer> healing = new HashSet<Integer>();
		healing.add(65227);
		healing.add(65236);
		FaultData.faultDMs.put(FaultStatus.HEALING, healing);
		HashSet<Integer> previouslyActive = new HashSet<Integer>();
		previouslyActive.add(65227);
		FaultData.faultDMs.put(FaultStatus.PREVIOUSLY_ACTIVE, previouslyActive);
		HashSet<Integer> permanentErased = new HashSet<Integer>();
		permanentErased.add(64896);
		FaultData.faultDMs.put(FaultStatus.PERMANENT_ERASED, permanentErased);
		HashSet<Integer> pendingPreviouslyActive = new HashSet<Integer>();
		pendingPreviouslyActive.add(65227);
		pendingPreviouslyActive.add(64898);
		FaultData.faultDMs.put(FaultStatus.PENDING_PREVIOUSLY_ACTIVE, pendingPreviouslyActive);
	}

	/**
	 * Key view backed by faultDMs; both tables have the same keys, so it also lists every status
	 * in faultIgnoreDMs.
	 */
	public static Set<FaultStatus> getPossibleFaultStatuses() {
		return FaultData.faultDMs.keySet();
	}

	/**
	 * Returns null for a status that has no entry, including a null argument.
	 */
	public static Set<Integer> getFaultDMs(FaultStatus faultStatusCode) {
		return FaultData.faultDMs.get(faultStatusCode);
	}

	public static Set<Integer> getFaultIgnoreDMs(FaultStatus faultStatusCode) {
		return FaultData.faultIgnoreDMs.get(faultStatusCode);
	}

	/**
	 * Builds a new set on each call, and a value found in several sets appears once; for example
	 * 64896 sits in three ignore sets and in the PERMANENT_ERASED DM set but is added a single
	 * time.
	 */
	public static Set<Integer> getAllPossibleFaultDMs() {
		HashSet<Integer> set = new HashSet<Integer>();

		for (HashSet<Integer> hash : FaultData.faultDMs.values()) {
			set.addAll(hash);
		}

		for (HashSet<Integer> hash : FaultData.faultIgnoreDMs.values()) {
			set.addAll(hash);
		}

		return set;
	}
}
