/*
 * A checked exception that carries only a message, for an object the XML refers to that does not
 * exist.
 */
package itec.xml;

/**
 * Thrown by a ReferenceResolver when an object that the XML refers to is not there.
 */
public class ObjectMissingException extends Exception {
    private static final long serialVersionUID = 1L;

    public ObjectMissingException(String message) {
        super(message);
    }
}
