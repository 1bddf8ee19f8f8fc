/*
 * A callback interface with no default methods; every report carries its source object and text.
 */
package itec.util.incident;

/**
 * Hears how a long task goes: its start with the range of steps, each step, notes, warnings,
 * errors and its end. src is the object doing the task.
 */
public interface StatusListener {
	void starting(Object src, String msg, int first, int last);

	void progress(Object src, String msg, int step);

	void info(Object src, String msg);

	void done(Object src, String msg);

	void warning(Object src, String msg);

	void error(Object src, String msg);

	/**
	 * The same as the two-argument error, plus the cause.
	 */
	void error(Object src, String msg, Throwable err);
}
