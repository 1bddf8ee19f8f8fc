/*
 * Has no members and cannot be instantiated outside itself.
 */
package com.torriza.vei.blue;

/** Marks this package for itec.util.Messages, which reads messages.properties beside it. */
public final class Resources {
	private Resources() {
	}
}
