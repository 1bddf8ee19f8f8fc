/*
 * Maps a stored J1708 fault code, read-only from code, together with the engine types whose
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
 * A J1708 fault an engine type can report: module (MID), SID or PID, and FMI.
 */
@Entity
@Where(clause = "DTYPE = 'J1708DataFault'")
public class J1708DataFault extends GenericDataFault {

	private int mid;
	private int sid;
	private int pid;
	private int fmi;

	/**
	 * The inverse side of EngineType's j1708Faults, so the join rows are written from that set;
	 * adding an engine to this set alone is not stored.
	 */
	@ManyToMany(mappedBy = "j1708Faults")
	private Set<EngineType> supportedEngines = new HashSet<EngineType>();

	public J1708DataFault() {
	}

	public int getMid() {
		return mid;
	}

	public int getSid() {
		return sid;
	}

	public int getPid() {
		return pid;
	}

	public int getFmi() {
		return fmi;
	}

	public Set<EngineType> getSupportedEngines() {
		return supportedEngines;
	}
}
