package itec.util;

/**
 * Told of the errors of a background job: error when it goes on, fatalError when it stops.
 */
public interface ErrorListener {
	void error(Throwable exception);

	void fatalError(Throwable exception);
}
