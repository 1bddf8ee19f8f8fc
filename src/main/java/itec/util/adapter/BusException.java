/*
 * Checked, so encoding and sending must declare it; the two-argument form keeps the underlying
 * failure as its cause.
 */
package itec.util.adapter;

/**
 * A failure of the vehicle adapter or of a protocol's encoding.
 */
public class BusException extends Exception {
	private static final long serialVersionUID = 1L;

	public BusException(String message) {
		super(message);
	}

	public BusException(String message, Throwable cause) {
		super(message, cause);
	}
}
