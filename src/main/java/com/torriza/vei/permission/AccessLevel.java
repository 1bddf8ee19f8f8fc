/*
 * Pairs an access level number with its display name.
 */
package com.torriza.vei.permission;

/**
 * A named access level that reading or writing some data requires.
 */
public interface AccessLevel {

	int getLevel();

	String getName();
}
