/*
 * CDRIFFlasher for the EIM07; the constructor only passes bus and definition on.
 */
package com.torriza.vei.gordon.nav;

import com.torriza.vei.gordon.DEngine;

import itec.util.adapter.Bus;

/**
 * Flasher of the EIM07 engine interface module.
 */
public class EIMFlasher extends CDRIFFlasher {

	public EIMFlasher(Bus bus, DEngine dEngine) {
		super(bus, dEngine);
	}
}
