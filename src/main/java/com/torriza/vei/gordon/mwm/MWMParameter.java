/*
 * Pairs a LID number with the raw answer bytes read for it. getData returns the stored array
 * itself, which is why writeState copies it before changing the first byte.
 */
package com.torriza.vei.gordon.mwm;

import com.torriza.vei.gordon.EngineFlasher;

/**
 * A local identifier (LID) of a module with the answer that read it.
 */
public class MWMParameter implements EngineFlasher.Parameter {

	private static final long serialVersionUID = -2391537462170348513L;

	private final int id;
	private final byte[] data;

	public MWMParameter(int id, byte[] data) {
		this.id = id;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	public byte[] getData() {
		return data;
	}
}
