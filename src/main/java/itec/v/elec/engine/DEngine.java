/*
 * Holds the stored identity of an engine for JPA subclasses to map into their own table: a
 * generated id, a unique name, a description and a simulator flag. Equality and hashing go by name
 * only, so copies made with the copy constructor and instances loaded separately compare equal.
 * Lookups by name are passed to EngineType.
 */
package itec.v.elec.engine;

import itec.v.ConstraintException;
import itec.v.elec.SignalPoint;

import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * The stored definition of an engine: its name (the name of an {@link Engines} constant), a
 * description shown to users, and whether it is a simulator. The columns live in the table of the
 * entity that extends it, EngineType.
 */
@MappedSuperclass
public abstract class DEngine {

	@Id
	@GeneratedValue
	private long id;

	/**
	 * The equals and hashCode rules depend on this name; the database keeps it unique and present.
	 */
	@Column(unique = true, nullable = false)
	private String name;

	private String description;

	/** A simulated engine skips the checks of {@link #constraints()}. */
	private boolean simulated;

	protected DEngine() {
	}

	/**
	 * Copies the name, description and simulated flag; the copy gets an id of its own when it is
	 * stored.
	 */
	protected DEngine(DEngine engine) {
		// Because equals compares names only, the copy equals its source from the moment it is
		// made.
		name = engine.name;
		description = engine.description;
		simulated = engine.simulated;
	}

	/**
	 * Engines of one name are the same engine, whichever thread's persistence context read them.
	 */
	@Override
	public boolean equals(Object o) {
		// Any two DEngine instances with the same name are equal, whatever their subclass; two
		// with null names are equal too.
		return o instanceof DEngine && Objects.equals(getName(), ((DEngine) o).getName());
	}

	@Override
	public int hashCode() {
		// Hashes the name the same way equals compares it, so a null name hashes to 0.
		return Objects.hashCode(getName());
	}

	/**
	 * Finds an engine by name. Every stored engine is an EngineType.
	 * 
	 * @throws javax.persistence.NoResultException if no engine has this name
	 */
	public static EngineType find(EntityManager entityManager, String name) {
		return EngineType.find(entityManager, name);
	}

	/** Checks the rules the stored engine must keep; it is called before each save. */
	public abstract void constraints() throws ConstraintException;

	public abstract Set<DataEngineParameter> getParameters();

	public abstract Set<SignalPoint> getSignalPoints();

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSimulated() {
		return simulated;
	}

	@Override
	public String toString() {
		// Gives the bare name, which is null for an engine not yet named.
		return name;
	}
}
