/*
 * Declares a single check of a user's level within one family of data.
 */
package com.torriza.vei.permission;

/**
 * The data access levels a user holds.
 */
public interface Access {

	/** Kinds of data access levels apply to. */
	enum Family {
		ENGINE
	}

	/** @return true when the user's level for the family is at least the given level. */
	boolean hasLevel(int level, Family family);
}
