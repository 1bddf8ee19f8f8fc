/*
 * Adds what the KWP2000 flasher needs to a module definition: the tool's address from the tool
 * key, and area lookup by MWMAreaTag, whose names must match those used in the areas key.
 */
package com.torriza.vei.gordon.mwm;

import com.torriza.vei.gordon.DEngine;

/**
 * The definition of a module programmed with KWP2000 on ISO 15765.
 */
public class DMWMEngine extends DEngine {

	public enum MWMAreaTag {
		PROTECTIVE, CODE, DATA, VDS
	}

	public DMWMEngine(ModuleType moduleType) {
		super(moduleType);
	}

	/**
	 * The service tool's ISO 15765 address.
	 */
	public int getToolAddress() {
		return getInt("tool");
	}

	Area getArea(MWMAreaTag tag) {
		return super.getArea(tag);
	}
}
