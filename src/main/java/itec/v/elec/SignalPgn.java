/*
 * Maps a J1939 parameter group from SIGNAL_PGN, with its broadcast timing and the signal points
 * placed in it, all read-only from code.
 */
package itec.v.elec;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A J1939 message (parameter group) that carries signals, and how often an engine sends it.
 */
@Entity
@Table(name = "SIGNAL_PGN")
public class SignalPgn {

	/** The PGN. */
	@Id
	private int id;

	/** Milliseconds between broadcasts, or 0 for a message sent only when requested. */
	private int refreshRate;

	private boolean onRequest;

	/**
	 * The inverse side of SignalPoint.signalPgn: each point's own reference is what gets stored,
	 * and this set is only filled when the message is loaded.
	 */
	@OneToMany(mappedBy = "signalPgn")
	private Set<SignalPoint> signalPoints = new HashSet<SignalPoint>();

	public SignalPgn() {
	}

	public int getId() {
		return id;
	}

	public int getRefreshRate() {
		return refreshRate;
	}

	public boolean isOnRequest() {
		return onRequest;
	}

	/** @return the signals of this message, for every engine type that sends it */
	public Set<SignalPoint> getSignalPoints() {
		return signalPoints;
	}
}
