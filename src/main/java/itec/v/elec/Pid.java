/*
 * Maps a row of the PID table: a J1708 parameter identifier with its message length, priority and
 * request flag, all read-only from code.
 */
package itec.v.elec;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A J1708 parameter identifier and the message it names.
 */
@Entity
@Table(name = "PID")
public class Pid {

	/** The PID number. */
	@Id
	private int id;

	/** Data bytes in the message, or -1 when the first data byte gives the length. */
	private int length;

	private int priority;

	/** True for a message the engine sends only when asked. */
	private boolean onRequest;

	/**
	 * JPA builds instances through this constructor and fills the fields itself.
	 */
	public Pid() {
	}

	public int getId() {
		return id;
	}

	public int getLength() {
		return length;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isOnRequest() {
		return onRequest;
	}
}
