package itec.v.elec;

import com.torriza.vei.vehicle.elec.IGlobal;

/**
 * A global that renders some of its values its own way, such as "not available" codes.
 */
public interface RenderWithSpecialRules {

	/**
	 * @param uom true to append the unit
	 * @return the text for the value, or null to render it the usual way
	 */
	String renderWithSpecialRules(IGlobal global, Object value, boolean uom);

	/** As above, for the global's own value. */
	String renderWithSpecialRules(IGlobal global, boolean uom);
}
