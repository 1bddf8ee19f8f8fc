/*
 * Maps a programmable engine parameter: its identity and names, its location as block and level,
 * its tattletale and reset flags, its embedded value description, its read and write access
 * levels, and the engine types that hold it. Most fields have setters, so code may build or edit a
 * definition before it is stored.
 */
package itec.v.elec.engine;

import com.torriza.vei.vehicle.uom.IValueInfo;

import itec.v.AccessLevel;
import itec.v.ValueInfo;
import itec.v.elec.DParameter;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

/**
 * The definition of a programmable engine parameter: where the engine keeps it (block and level),
 * how its value is stored and shown, and who may read and write it.
 */
@Entity
public class DataEngineParameter implements DParameter {

	/** For example 85001 for block 85, level 0. */
	@Id
	private int id;

	private String name;
	private String abbreviation;
	private String description;
	private String parameterGroup;
	/**
	 * Block and level together locate the parameter in the engine; SEngine.findSParameter looks
	 * parameters up by this pair.
	 */
	private int block;
	private int level;
	private boolean hasTattletale;
	private boolean resettable;

	/**
	 * Stored as columns of this table; setValueInfo takes the interface type but keeps only a
	 * ValueInfo.
	 */
	@Embedded
	private ValueInfo valueInfo;

	/**
	 * Each access level refers to a stored AccessLevel row; either stays null until it is set or
	 * loaded.
	 */
	@ManyToOne
	private AccessLevel readAccessLevel;

	@ManyToOne
	private AccessLevel writeAccessLevel;

	/**
	 * Has no mappedBy, so this set is an owning side whose contents JPA writes to the join table.
	 */
	@ManyToMany
	private Set<EngineType> supportedEngineTypes = new HashSet<EngineType>();

	public DataEngineParameter() {
	}

	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** @return the group the parameter is listed under, or null */
	public String getGroup() {
		// There is no setter for the group; it only comes from the stored row.
		return parameterGroup;
	}

	public int getBlock() {
		return block;
	}

	public void setBlock(int block) {
		this.block = block;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/** @return true when the engine counts the changes of this parameter. */
	public boolean hasTattletale() {
		return hasTattletale;
	}

	public void setHasTattletale(boolean hasTattletale) {
		this.hasTattletale = hasTattletale;
	}

	public boolean isResettable() {
		return resettable;
	}

	public void setResettable(boolean resettable) {
		this.resettable = resettable;
	}

	@Override
	public ValueInfo getValueInfo() {
		return valueInfo;
	}

	/** Stored value infos are ValueInfos; the parameters of every engine give those. */
	public void setValueInfo(IValueInfo valueInfo) {
		// A null argument is stored as null; any other IValueInfo that is not a ValueInfo makes
		// the cast throw ClassCastException.
		this.valueInfo = (ValueInfo) valueInfo;
	}

	public AccessLevel getReadAccessLevel() {
		return readAccessLevel;
	}

	public void setReadAccessLevel(AccessLevel readAccessLevel) {
		this.readAccessLevel = readAccessLevel;
	}

	public AccessLevel getWriteAccessLevel() {
		return writeAccessLevel;
	}

	public void setWriteAccessLevel(AccessLevel writeAccessLevel) {
		this.writeAccessLevel = writeAccessLevel;
	}

	public Set<EngineType> getSupportedEngines() {
		return supportedEngineTypes;
	}

	@Override
	public String toString() {
		// For the name "Idle speed", block 85 and level 0 this gives "Idle speed (85/0)"; a null
		// name prints as "null".
		return name + " (" + block + "/" + level + ")";
	}
}
