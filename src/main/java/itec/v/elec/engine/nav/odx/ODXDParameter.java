/*
 * Holds a parameter's definition as read from ODX data: its id, name, value info, the access level
 * for changes and a constant flag. All fields are final and set once in the constructor. The
 * constant flag is kept in an Enhanced object, which SODXSParameter reads to decide whether the
 * parameter is read-only.
 */
package itec.v.elec.engine.nav.odx;

import itec.v.AccessLevel;
import itec.v.ValueInfo;
import itec.v.elec.DParameter;

/**
 * The definition of a parameter as ODX data gives it: how its value is kept and shown, the
 * access level needed to change it, and whether it is a constant.
 */
public class ODXDParameter implements DParameter {

	/** What the ODX data adds to the value's definition. */
	public static class Enhanced {
		private final boolean constant;

		public Enhanced(boolean constant) {
			this.constant = constant;
		}

		/** @return true when the value may not be changed */
		public boolean isConstant() {
			return constant;
		}
	}

	private final int id;
	private final String name;
	private final ValueInfo valueInfo;
	private final AccessLevel accessLevel;
	private final Enhanced enhanced;

	/**
	 * @param accessLevel the level needed to change the value, or null when anyone may
	 */
	public ODXDParameter(int id, String name, ValueInfo valueInfo, AccessLevel accessLevel, boolean constant) {
		this.id = id;
		this.name = name;
		this.valueInfo = valueInfo;
		this.accessLevel = accessLevel;
		// Each parameter gets its own Enhanced built from the flag; since there is no setter, the
		// flag never changes after construction.
		this.enhanced = new Enhanced(constant);
	}

	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ValueInfo getValueInfo() {
		return valueInfo;
	}

	public AccessLevel getAccessLevel() {
		return accessLevel;
	}

	public Enhanced getEnhanced() {
		return enhanced;
	}
}
