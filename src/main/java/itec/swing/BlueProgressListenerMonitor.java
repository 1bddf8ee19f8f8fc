/*
 * Extends ProgressListenerMonitor with one error text that the followed work may set and the
 * caller reads afterwards.
 */
package itec.swing;

import java.awt.Component;

/**
 * A progress monitor that also keeps the error, if any, of the work it follows.
 */
public class BlueProgressListenerMonitor extends ProgressListenerMonitor
{
	private String error;

	public BlueProgressListenerMonitor(Component parent, String message)
	{
		super(parent, message);
	}

	public BlueProgressListenerMonitor(Component parent, String message, String note, int min, int max)
	{
		super(parent, message, note, min, max);
	}

	public void setError(String error)
	{
		// null clears the error, so isErrored turns false again.
		this.error = error;
	}

	public boolean isErrored()
	{
		return error != null;
	}

	public String getError()
	{
		return error;
	}
}
