/*
 * Maps one value carried inside a J1708 PID message: which message, which signal, where it starts,
 * its allowed range and which engine types send it.
 */
package itec.v.elec;

import itec.v.elec.engine.EngineType;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

/**
 * One value within a J1708 PID message, and the engine types that send it.
 */
@Entity
public class PidItem {

	@Id
	@GeneratedValue
	private long id;

	@ManyToOne
	private Pid pid;

	/** The signal this item carries. */
	@ManyToOne
	private DSignal signal;

	/**
	 * Together with startBit, locates the value within the data of the Pid's message, whose length
	 * the Pid gives.
	 */
	private int startByte;
	private int startBit;
	@Column(name = "MIN_VALUE")
	private double min;
	@Column(name = "MAX_VALUE")
	private double max;

	/**
	 * Has no mappedBy, so JPA treats this set as an owning side and writes its join table from it.
	 */
	@ManyToMany
	private Set<EngineType> supportedEngines = new HashSet<EngineType>();

	public PidItem() {
	}

	public Pid getPid() {
		return pid;
	}

	public DSignal getSignal() {
		return signal;
	}

	public int getStartByte() {
		return startByte;
	}

	public int getStartBit() {
		return startBit;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public Set<EngineType> getSupportedEngines() {
		return supportedEngines;
	}
}
