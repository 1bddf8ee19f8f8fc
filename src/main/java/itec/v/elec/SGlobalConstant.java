/*
 * Wraps a fixed value as a global. The constructor sets the identity, description, value info and
 * value once, and later setValue calls change nothing.
 */
package itec.v.elec;

import com.torriza.vei.permission.AccessLevels;

import itec.v.ValueInfo;
import itec.v.elec.engine.nav.SGlobalImpl;

/**
 * A global with a fixed value, such as a test result. Anyone may read it; nobody may change it.
 */
public class SGlobalConstant extends SGlobalImpl {

	private final int id;
	private final String name;
	private final String description;
	private final ValueInfo valueInfo;

	public SGlobalConstant(int id, String name, String description, ValueInfo valueInfo, Object value) {
		super(AccessLevels.LIMITED, AccessLevels.UNAVAILABLE);
		this.id = id;
		this.name = name;
		this.description = description;
		this.valueInfo = valueInfo;
		// Calls the superclass setter directly, because this class's own setValue ignores its
		// argument; calling that one would leave the value unset.
		super.setValue(value);
	}

	/** The value is fixed, so this changes nothing. */
	@Override
	public boolean setValue(Object value) {
		// Always refuses, so the value given to the constructor stays for the object's life.
		return false;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAbbreviation() {
		return null;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public ValueInfo getValueInfo() {
		return valueInfo;
	}
}
