/*
 * STAND-IN for the RP1210A device list, which the vendor's driver reads from its INI files on
 * Windows. Here there is one device: the loopback cable of RP1210A on 127.0.0.1. The default
 * device of each key class is kept in the user's Preferences, as the real bridge does.
 */
package itec.util.adapter;

import java.util.prefs.Preferences;

/**
 * An installed RP1210A vehicle adapter, by its name.
 */
public class RP1210ADevice {

	private static final RP1210ADevice LOOPBACK = new RP1210ADevice("Loopback cable");

	private final String name;

	private RP1210ADevice(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static RP1210ADevice[] getDevices() {
		return new RP1210ADevice[] { LOOPBACK };
	}

	/** The node is the key class's package already, so the key names the class within it. */
	private static String key(Class<?> keyClass) {
		return "RP1210ADevice." + keyClass.getName().substring(keyClass.getPackageName().length() + 1);
	}

	/**
	 * @param firstIfNone give the first installed device when none was chosen for keyClass
	 * @return the device chosen for keyClass, or null
	 */
	public static RP1210ADevice getDefaultDevice(Class<?> keyClass, boolean firstIfNone) {
		String chosen = Preferences.userNodeForPackage(keyClass).get(key(keyClass), null);
		for (RP1210ADevice d : getDevices()) {
			if (d.name.equals(chosen)) return d;
		}
		return firstIfNone && getDevices().length > 0 ? getDevices()[0] : null;
	}

	/**
	 * A null device forgets the choice.
	 */
	public static void setDefaultDevice(Class<?> keyClass, RP1210ADevice device) {
		Preferences prefs = Preferences.userNodeForPackage(keyClass);
		if (device == null) prefs.remove(key(keyClass));
		else prefs.put(key(keyClass), device.name);
	}
}
