/*
 * Has no members and a private constructor, so it can serve only as a reference to its package.
 */
package com.torriza.vei.adapter;

/**
 * Marks the package whose messages.properties holds the texts of the bus adapter, the protocols,
 * the module names and the J1939 faults.
 */
public final class Resources {
	private Resources() {
	}
}
