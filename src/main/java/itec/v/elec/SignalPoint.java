/*
 * Maps one placement of a signal in a J1939 message: the signal, its message, its bit offset in
 * the data and the engine types that use this placement.
 */
package itec.v.elec;

import itec.v.elec.engine.EngineType;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

/**
 * Where a signal sits in a J1939 message, and the engine types that send it there.
 */
@Entity
public class SignalPoint {

	@Id
	@GeneratedValue
	private long id;

	/** Bits from the start of the message data, least significant bit of byte 0 first. */
	private int bitOffset;

	/**
	 * Many points may name one signal, so a signal can be placed several times, each with its own
	 * message, offset and engine types.
	 */
	@ManyToOne
	private DSignal signal;

	/** The message the signal is sent in. */
	@ManyToOne
	private SignalPgn signalPgn;

	/**
	 * Has no mappedBy, so this set is an owning side and JPA writes its join rows from it.
	 */
	@ManyToMany
	private Set<EngineType> engineTypes = new HashSet<EngineType>();

	public SignalPoint() {
	}

	public int getBitOffset() {
		return bitOffset;
	}

	public DSignal getSignal() {
		return signal;
	}

	public SignalPgn getSignalPgn() {
		return signalPgn;
	}

	public Set<EngineType> getEngineTypes() {
		return engineTypes;
	}
}
