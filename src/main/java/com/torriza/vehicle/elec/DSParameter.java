/*
 * Adapts an engine's SParameter to DParameter by passing the name and value info through to it. It
 * also keeps the SParameter reachable for code that needs more than those two.
 */
package com.torriza.vehicle.elec;

import com.torriza.vei.vehicle.elec.SParameter;
import com.torriza.vei.vehicle.uom.IValueInfo;

import itec.v.elec.DParameter;

/**
 * The definition of a parameter as a live engine's parameter gives it.
 */
public class DSParameter implements DParameter {

	private final SParameter parameter;

	public DSParameter(SParameter parameter) {
		this.parameter = parameter;
	}

	/** @return the engine's parameter this definition is taken from */
	public SParameter getSParameter() {
		return parameter;
	}

	@Override
	public String getName() {
		return parameter.getName();
	}

	@Override
	public IValueInfo getValueInfo() {
		return parameter.getValueInfo();
	}
}
