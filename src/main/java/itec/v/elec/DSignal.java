/*
 * Maps a stored signal definition to the SIGNAL_DEFINITION table, with its id, name and value
 * description readable but never set from code.
 */
package itec.v.elec;

import itec.v.ValueInfo;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The definition of a signal an engine sends.
 */
@Entity
@Table(name = "SIGNAL_DEFINITION")
public class DSignal {

	/** The SPN of a J1939 signal; a J1708 signal is 100000 + PID * 100. */
	@Id
	private int id;

	private String name;

	/**
	 * The value info's fields are stored as columns of this same table, not as a separate entity.
	 */
	@Embedded
	private ValueInfo valueInfo;

	public DSignal() {
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ValueInfo getValueInfo() {
		return valueInfo;
	}
}
