/*
 * JPA entity for a unit of measure, keyed by its display text. It serves as IUnit, giving that
 * text, a factor and offset, and the unit to show values in for a given system of units. Units
 * link to a counterpart in the other system through a many-to-one reference.
 */
package itec.denim;

import com.torriza.vei.vehicle.uom.IUnit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A stored unit of measure, known by the text shown after its values ("RPM", "ms", "" for none).
 * A unit of one system of units names its counterpart in the other, which values are shown in
 * when the user picks that system.
 */
@Entity
@Table(name = "UNIT")
public class Unit implements IUnit {

	/**
	 * @return the unit with this name, or null when there is none
	 */
	public static Unit find(EntityManager entityManager, String name) {
		// A lookup by primary key, the name.
		return entityManager.find(Unit.class, name);
	}

	@Id
	private String name;

	/**
	 * A factor of 1 with an offset of 0 leaves values unchanged.
	 */
	private double factor = 1.0;

	/**
	 * Stored in a column named UNIT_OFFSET rather than one named after the field.
	 */
	@Column(name = "UNIT_OFFSET")
	private double offset;

	/** The system of units this unit belongs to, or null when it serves both. */
	@Enumerated(EnumType.STRING)
	private UOMSystem uomSystem;

	/**
	 * Another row of the same table; null when the unit has no counterpart.
	 */
	@ManyToOne
	private Unit counterpart;

	public Unit() {
	}

	@Override
	public String format() {
		return name;
	}

	/** @return the counterpart when this unit belongs to the other system, else this unit */
	@Override
	public IUnit getDisplayUnit(UOMSystem system) {
		// A unit of one system asked for the other gives its counterpart; a unit with no system,
		// with no counterpart, or asked for its own system gives itself.
		return uomSystem == null || uomSystem == system || counterpart == null ? this : counterpart;
	}

	@Override
	public double getFactor() {
		return factor;
	}

	@Override
	public double getOffset() {
		return offset;
	}

	@Override
	public String toString() {
		return name;
	}
}
