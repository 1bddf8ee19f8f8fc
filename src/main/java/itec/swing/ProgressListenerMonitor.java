/*
 * Turns ProgressListener calls into ProgressMonitor calls, with every change routed through
 * onEventThread. The wrapped monitor is the only state, and only isCanceled reads it directly.
 */
package itec.swing;

import itec.util.ProgressListener;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * A ProgressListener shown to the user in a ProgressMonitor. It may be driven from any thread:
 * changes to the monitor are made on the event thread. Progress at or past the maximum closes it.
 */
public class ProgressListenerMonitor implements ProgressListener
{
	private final ProgressMonitor monitor;

	public ProgressListenerMonitor(Component parent, String message)
	{
		this(parent, message, "", 0, 100);
	}

	/**
	 * @param note the first task text; the task names given to setProgress replace it
	 */
	public ProgressListenerMonitor(Component parent, String message, String note, int min, int max)
	{
		// A null note would leave the monitor without a line for the task names.
		monitor = new ProgressMonitor(parent, message, note == null ? "" : note, min, max);
	}

	public void setRange(final double min, final double max)
	{
		onEventThread(new Runnable()
		{
			public void run()
			{
				// The cast truncates the bounds toward zero, so 99.9 becomes 99.
				monitor.setMinimum((int) min);
				monitor.setMaximum((int) max);
			}
		});
	}

	/**
	 * @param taskName shown as the note unless null
	 */
	public void setProgress(final String taskName, final double progress)
	{
		onEventThread(new Runnable()
		{
			public void run()
			{
				if (taskName != null)
					monitor.setNote(taskName);
				// Progress is truncated to an int, so 42.7 reports 42.
				monitor.setProgress((int) Math.min(progress, Integer.MAX_VALUE));
			}
		});
	}

	public boolean isCanceled()
	{
		// This is read at once rather than on the event thread, so a worker can poll it between
		// steps.
		return monitor.isCanceled();
	}

	public void close()
	{
		onEventThread(new Runnable()
		{
			public void run()
			{
				monitor.close();
			}
		});
	}

	private static void onEventThread(Runnable r)
	{
		// On the event thread the change happens at once. From other threads it is queued, so it
		// runs later but still in the order of the calls.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
