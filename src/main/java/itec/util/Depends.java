/*
 * Reads a class's public VERSION field by reflection and stops start-up with an
 * IllegalStateException when that class is older than required.
 */
package itec.util;

/**
 * Checks at start-up that a class this code depends on is present at the version it was written
 * against. A class's version is its static int field VERSION, or 0 where it has none.
 */
public class Depends {
	private Depends() {
	}

	/**
	 * @throws IllegalStateException when c's version is below version.
	 */
	public static void verify(Class<?> c, int version) {
		int found;
		try {
			found = c.getField("VERSION").getInt(null);
		} catch (NoSuchFieldException e) {
			// A class with no public VERSION field counts as 0, so verify(c, 1) fails for such a
			// class while verify(c, 0) passes.
			found = 0;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Can't read the version of " + c.getName(), e);
		}
		if (found < version)
			throw new IllegalStateException(c.getName() + " is version " + found + ", " + version + " is needed");
	}
}
