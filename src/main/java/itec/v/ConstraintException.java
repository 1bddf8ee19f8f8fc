/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package itec.v;

/**
 * Stored data breaks a rule of the vehicle model.
 */
public class ConstraintException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConstraintException(String message) {
		super(message);
	}
}
