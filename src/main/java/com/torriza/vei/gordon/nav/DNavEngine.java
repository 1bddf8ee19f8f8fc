/*
 * Definition of a navigation-bus module built from its settings. The PP and TP PGNs and the PP
 * retry count are read by key, and a "next" setting names the module type behind this one.
 */
package com.torriza.vei.gordon.nav;

import com.torriza.vei.gordon.DEngine;

/**
 * The definition of a module programmed through its parameter (PP) and flash (TP) programming
 * PGNs, as CDRIFFlasher does.
 */
public class DNavEngine extends DEngine {

	public enum NavAreaTag {
		PROTECTIVE, STRATEGY, CALIBRATION
	}

	private DNavEngine next;

	public DNavEngine(ModuleType moduleType) {
		super(moduleType);
	}

	public int getPpPGN() {
		return getInt("ppPGN");
	}

	public int getTpPGN() {
		return getInt("tpPGN");
	}

	public int getPpRetries() {
		return getInt("ppRetries");
	}

	/**
	 * The module behind this one in the same engine, or null.
	 */
	public DNavEngine getNextDNavEngine() {
		String type = getValue("next");
		// Looked up once and then reused. With no "next" setting, null is returned.
		if ((next == null) && (type != null)) {
			next = (DNavEngine) findDEngine(ModuleType.valueOf(type));
		}
		return next;
	}

	/**
	 * Package-private so that VNavEngine can look up areas by NavAreaTag.
	 */
	Area getArea(NavAreaTag tag) {
		return super.getArea(tag);
	}
}
