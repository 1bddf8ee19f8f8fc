/*
 * Maps a stored J1939 fault code, read-only from code, together with the engine types whose
 * definitions list it.
 */
package itec.v.elec;

import itec.v.elec.engine.EngineType;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;

import org.hibernate.annotations.Where;

/**
 * A J1939 fault an engine type can report: source address, SPN and FMI.
 */
@Entity
@Where(clause = "DTYPE = 'J1939DataFault'")
public class J1939DataFault extends GenericDataFault {

	private int address;
	private int spn;
	private int fmi;

	/**
	 * The inverse side of EngineType's j1939Faults, so only changes to that set are stored; this
	 * set is filled when a fault is loaded.
	 */
	@ManyToMany(mappedBy = "j1939Faults")
	private Set<EngineType> supportedEngines = new HashSet<EngineType>();

	public J1939DataFault() {
	}

	public int getAddress() {
		return address;
	}

	public int getSpn() {
		return spn;
	}

	public int getFmi() {
		return fmi;
	}

	public Set<EngineType> getSupportedEngines() {
		return supportedEngines;
	}
}
