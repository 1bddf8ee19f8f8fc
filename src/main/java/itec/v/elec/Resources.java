/*
 * Serves only as a class whose package locates the message bundle.
 */
package itec.v.elec;

/**
 * Marks the package of this package's messages.properties.
 */
public final class Resources {

	private Resources() {
	}
}
