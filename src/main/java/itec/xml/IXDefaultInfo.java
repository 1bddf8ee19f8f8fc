/*
 * Keeps an IXInfo's properties, flags and keys in the arrays given at construction and returns
 * those same arrays, so later changes a caller makes to them show through.
 */
package itec.xml;

/**
 * IXInfo held in arrays.
 */
public class IXDefaultInfo implements IXInfo {
    private final String[] properties;
    private final int[] flags;
    private final String[] keys;

    public IXDefaultInfo(String[] properties, int[] flags) {
        // Without keys the info gets an empty array rather than null.
        this(properties, flags, new String[0]);
    }

    public IXDefaultInfo(String[] properties, int[] flags, String[] keys) {
        this.properties = properties;
        this.flags = flags;
        this.keys = keys;
    }

    public String[] getProperties() {
        return properties;
    }

    public int[] getFlags() {
        return flags;
    }

    public String[] getKeys() {
        return keys;
    }
}
