/*
 * CDRIFFlasher for the HICM; the constructor only passes bus and definition on.
 */
package com.torriza.vei.gordon.nav;

import com.torriza.vei.gordon.DEngine;

import itec.util.adapter.Bus;

/**
 * Flasher of the HICM module.
 */
public class HICMFlasher extends CDRIFFlasher {

	public HICMFlasher(Bus bus, DEngine dEngine) {
		super(bus, dEngine);
	}
}
