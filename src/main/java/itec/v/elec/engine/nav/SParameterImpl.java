/*
 * Tracks whether a parameter holds a user edit that has not yet been written. setValue marks it
 * dirty, updateValue stores a value read from the module without touching the flag, and resetDirty
 * clears the flag after programming or undo.
 */
package itec.v.elec.engine.nav;

import com.torriza.vei.permission.AccessLevel;
import com.torriza.vei.vehicle.elec.SParameter;

import itec.v.ValueInfo;

/**
 * A parameter whose value set by the user is dirty until it is programmed or undone.
 */
public abstract class SParameterImpl extends SGlobalImpl implements SParameter {

	/**
	 * Volatile so a change made on one thread is seen by isDirty on another.
	 */
	private volatile boolean dirty;

	protected SParameterImpl(AccessLevel readAccessLevel, AccessLevel writeAccessLevel) {
		super(readAccessLevel, writeAccessLevel);
	}

	@Override
	public abstract ValueInfo getValueInfo();

	/**
	 * Sets the value to program; a changed value makes the parameter dirty.
	 */
	@Override
	public boolean setValue(Object value) {
		// dirty before the listeners hear of the change
		boolean wasDirty = dirty;
		dirty = true;
		boolean changed = super.setValue(value);
		// An unchanged value restores the old flag: setting a clean parameter to its current value
		// leaves it clean, and a dirty one stays dirty.
		dirty = changed || wasDirty;
		return changed;
	}

	/** Takes the value read from the module; it is not dirty. */
	protected void updateValue(Object value) {
		// Leaves dirty as it was, so a read that arrives during an edit does not mark the edit
		// clean.
		super.setValue(value);
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void resetDirty() {
		dirty = false;
	}

	@Override
	public Object getDefaultValue() {
		return getValueInfo().getValidator().getDefaultValue();
	}

	@Override
	public AccessLevel getReadAccessLevel() {
		return readAccessLevel;
	}

	@Override
	public AccessLevel getWriteAccessLevel() {
		return writeAccessLevel;
	}
}
