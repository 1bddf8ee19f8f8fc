/*
 * Holds no code; its class only locates this package's messages.
 */
package itec.permissions;

/**
 * Marker for the messages.properties of this package.
 */
public final class Resources {
	private Resources() {
	}
}
