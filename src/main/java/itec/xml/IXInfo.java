/*
 * Describes the XML form as three arrays: the properties, their flags and the identifying keys.
 */
package itec.xml;

/**
 * How an object is written as IXB XML: its properties, a flag for each, and the properties that
 * identify it.
 */
public interface IXInfo {
    String[] getProperties();

    int[] getFlags();

    String[] getKeys();
}
