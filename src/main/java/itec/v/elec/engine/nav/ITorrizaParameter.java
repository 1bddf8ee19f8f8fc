/*
 * Extends SParameter with the module's change counter for one parameter and with links back to its
 * definition entry and its engine.
 */
package itec.v.elec.engine.nav;

import com.torriza.vei.vehicle.elec.SParameter;

import itec.v.elec.engine.DataEngineParameter;

/**
 * A parameter of a Torriza engine, kept at a block and level of the control module.
 */
public interface ITorrizaParameter extends SParameter {

	/** @return true when the module counts the changes of this parameter. */
	boolean isHasTattleTale();

	/** @return how often the parameter was changed, or -1 while that is not known. */
	int getTattleTale();

	/**
	 * The definition entry this parameter was built from.
	 */
	DataEngineParameter getDataEngineParameter();

	ITorrizaEngine getEngine();
}
