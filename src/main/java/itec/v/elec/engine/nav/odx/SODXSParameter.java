/*
 * Adapts an ODXDParameter to the SParameterImpl parameter model. The id, name and value info come
 * from the definition, and the value comes from the superclass's cache, because no module is read.
 */
package itec.v.elec.engine.nav.odx;

import itec.v.ValueInfo;
import itec.v.elec.engine.nav.SParameterImpl;

/**
 * A parameter of a module described by ODX data. Its value is the one last set; a value set by
 * the user is dirty until it is programmed. A constant is read-only.
 */
public class SODXSParameter extends SParameterImpl {

	private final ODXDParameter dParameter;

	public SODXSParameter(ODXDParameter dParameter) {
		// The definition's access level is passed as both arguments of the superclass constructor.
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

	@Override
	public boolean isReadOnly() {
		// Read-only exactly when the definition is constant; such a parameter is never write-only
		// or resettable, as the two methods below return.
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
}
