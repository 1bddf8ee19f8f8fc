/*
 * CDRIFFlasher whose constructor sets parameter blocks 100 and 120 as start and end after the base
 * constructor runs, so these values replace any set there.
 */
package com.torriza.vei.gordon.nav;

import com.torriza.vei.gordon.DEngine;

import itec.util.adapter.Bus;

/**
 * Flasher of the EDC7 engine controller, which sits behind the EIM07 on the same engine. Its
 * parameters are blocks 100 to 120, apart from the EIM07's, so a saved state of both can be
 * split by block.
 */
public class EDC7Flasher extends CDRIFFlasher {

	public EDC7Flasher(Bus bus, DEngine dEngine) {
		super(bus, dEngine);
		setParameterBlockStart(100);
		setParameterBlockEnd(120);
	}
}
