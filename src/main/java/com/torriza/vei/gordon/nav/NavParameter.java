/*
 * Serializable value of one block and level, with its tattle tale. The id is built from the
 * unsigned block and level. fixValue steps through FIX_VALUES to replace a refused value, and
 * because fixes is never reset, each instance offers each value only once.
 */
package com.torriza.vei.gordon.nav;

import com.torriza.vei.gordon.EngineFlasher;

/**
 * One parameter of a module, at a block and level, with its value and tattle tale.
 */
public class NavParameter implements EngineFlasher.Parameter {

	private static final long serialVersionUID = 4170693563419823251L;

	/**
	 * The values fixValue tries, in order, for a value the module refuses.
	 */
	private static final int[] FIX_VALUES = { 0, 1 };

	/**
	 * block * 100 + level, so block 82 level 1 is 8201.
	 */
	public static int generateId(int block, int level) {
		return block * 100 + level;
	}

	private final byte block;
	private final byte level;
	private byte[] data;
	private final byte[] tattleTale;
	private int fixes;

	public NavParameter(byte block, byte level, byte[] data, byte[] tattleTale) {
		this.block = block;
		this.level = level;
		this.data = data;
		this.tattleTale = tattleTale;
	}

	public byte getBlock() {
		return block;
	}

	public byte getLevel() {
		return level;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getId() {
		// Masking with 0xFF makes a block byte of (byte) 200 count as 200, not -56, so the id is
		// 20000 plus the level.
		return generateId(block & 0xFF, level & 0xFF);
	}

	/**
	 * Puts the next value to try in place of the value, in the value's own length (big-endian),
	 * and returns it; -1 once every value has been tried.
	 */
	public int fixValue() {
		if (fixes >= FIX_VALUES.length) {
			return -1;
		}
		int value = FIX_VALUES[fixes++];
		byte[] fixed = new byte[data.length];
		for (int i = 0; i < fixed.length; i++) {
			// Bytes are filled from the right end, and any byte more than four from the end gets
			// 0, which keeps every shift below 32. A 2-byte value becomes 00 01, and a 6-byte one
			// becomes 00 00 00 00 00 01.
			fixed[i] = (fixed.length - 1 - i) < 4 ? (byte) (value >>> ((fixed.length - 1 - i) * 8)) : 0;
		}
		data = fixed;
		return value;
	}
}
