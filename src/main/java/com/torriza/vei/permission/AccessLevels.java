/*
 * Gives three fixed levels numbered 0, 50 and 100. Each level's name is its constant's name, taken
 * from name().
 */
package com.torriza.vei.permission;

/**
 * The access levels the program itself uses. 100 is the level that grants everything.
 */
public enum AccessLevels implements AccessLevel {
	LIMITED(0), SOFTWARE(50), UNAVAILABLE(100);

	private final int level;

	private AccessLevels(int level) {
		this.level = level;
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public String getName() {
		return name();
	}
}
