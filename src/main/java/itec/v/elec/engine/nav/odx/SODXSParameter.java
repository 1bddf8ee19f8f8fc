package itec.v.elec.engine.nav.odx;

import com.torriza.vei.permission.AccessLevel;
import com.torriza.vei.vehicle.elec.SParameter;

import itec.v.ValueInfo;
import itec.v.elec.engine.nav.SGlobalImpl;

/**
 * A parameter of a module described by ODX data. Its value is the one last set; a value set by
 * the user is dirty until it is programmed. A constant is read-only.
 */
public class SODXSParameter extends SGlobalImpl implements SParameter {

	private final ODXDParameter dParameter;
	private volatile boolean dirty;

	public SODXSParameter(ODXDParameter dParameter) {
		super(dParameter.getAccessLevel(), dParameter.getAccessLevel());
		this.dParameter = dParameter;
	}

	public ODXDParameter getDParameter() {
		return dParameter;
	}

	@Override
	public int getId() {
		return dParameter.getId();
	}

	@Override
	public String getName() {
		return dParameter.getName();
	}

	@Override
	public String getAbbreviation() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public ValueInfo getValueInfo() {
		return dParameter.getValueInfo();
	}

	/** A changed value makes the parameter dirty. */
	@Override
	public boolean setValue(Object value) {
		// dirty before the listeners hear of the change
		boolean wasDirty = dirty;
		dirty = true;
		boolean changed = super.setValue(value);
		dirty = changed || wasDirty;
		return changed;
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
	public boolean isReadOnly() {
		return dParameter.getEnhanced().isConstant();
	}

	@Override
	public boolean isWriteOnly() {
		return false;
	}

	@Override
	public boolean isResettable() {
		return false;
	}

	/** No module is asked: the value is the one last set. */
	@Override
	public Object getFreshValue() {
		return getCachedValue();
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
