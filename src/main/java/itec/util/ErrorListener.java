/*
 * Receives a background job's failures as Throwables, split by severity, so the listener decides
 * how to show them.
 */
package itec.util;

/**
 * Told of the problems of a background job: warning and error when it goes on, fatalError when it
 * stops.
 */
public interface ErrorListener {
	void error(Throwable exception);

	void fatalError(Throwable exception);

	void warning(Throwable exception);
}
