/*
 * Lets an object hand out the IXInfo that says how it is written.
 */
package itec.xml;

/**
 * An object that describes its own IXB XML form.
 */
public interface IXAware {
    IXInfo ixinfo();
}
