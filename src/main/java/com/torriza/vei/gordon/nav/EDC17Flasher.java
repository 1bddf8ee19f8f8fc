/*
 * CDRIFFlasher for the EDC17; the constructor only passes bus and definition on.
 */
package com.torriza.vei.gordon.nav;

import com.torriza.vei.gordon.DEngine;

import itec.util.adapter.Bus;

/**
 * Flasher of the EDC17 engine controller.
 */
public class EDC17Flasher extends CDRIFFlasher {

	public EDC17Flasher(Bus bus, DEngine dEngine) {
		super(bus, dEngine);
	}
}
