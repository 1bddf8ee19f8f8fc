/*
 * Gives a parameter definition's name and the description of its value.
 */
package itec.v.elec;

import com.torriza.vei.vehicle.uom.IValueInfo;

/**
 * The definition of a parameter, apart from any engine's value of it.
 */
public interface DParameter {

	String getName();

	IValueInfo getValueInfo();
}
