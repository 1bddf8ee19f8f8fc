package itec.swing;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Window;

/**
 * Sets all owned/managed windows to the hourglass cursor during lengthy
 * operations. Allows very quick operations to be performed without updating
 * cursor to avoid cursor flashing.
 */
public class WaitCursorEventQueue extends EventQueue
{
	protected Window[] windows;
	private Cursor waitCursor = Cursor
			.getPredefinedCursor(Cursor.WAIT_CURSOR);

	/**
	 * Creates an EventQueue to included the supplied windows in waiting
	 * operations.
	 * 
	 * @param windows
	 *            array of windows to be updated/maintained.
	 * @param delay
	 *            approximate time to delay before blocking the event queue and
	 *            updating the components to the waiting state.
	 */
	public WaitCursorEventQueue(Window[] windows, int delay)
	{
		this.windows = windows;
		this.delay = delay;
		waitTimer = new WaitCursorTimer();
		// Daemon, so this endless thread doesn't keep the JVM running.
		waitTimer.setDaemon(true);
		waitTimer.start();
	}

	// need to sync on something
	private Object sync = new Object();
	int depth;
	private int delay;
	private WaitCursorTimer waitTimer;

	/**
	 * Sets the component array.
	 * 
	 * @param windows
	 *            array of windows to be updated/maintained.
	 */
	public void setWindows(Window[] windows)
	{
		synchronized (sync)
		{
			this.windows = windows;
		}
	}

	/**
	 * Adds a window to the array.
	 * 
	 * @param w
	 *            window to add
	 */
	public void addWindow(Window w)
	{
		synchronized (sync)
		{
			// Replaces the array rather than changing it in place.
			Window[] a = new Window[windows.length + 1];
			System.arraycopy(windows, 0, a, 0, windows.length);
			a[windows.length] = w;
			windows = a;
		}
	}

	/**
	 * Removes a window from the array.
	 * 
	 * @param w
	 *            window to remove
	 */
	public void removeWindow(Window w)
	{
		synchronized (sync)
		{
			// nothing to remove if the window is not in the array
			boolean found = false;
			for (int k = 0; k < windows.length; k++)
				if (windows[k] == w)
					found = true;
			if (!found)
				return;
			Window[] a = new Window[windows.length - 1];
			// j-- skips the slot of the removed window.
			for (int i = 0, j = 0; i < windows.length; i++, j++)
				if (windows[i] == w)
					j--;
				else
					a[j] = windows[i];
			windows = a;
		}
	}

	protected void
	dispatchEvent(AWTEvent event)
	{
		// Only the outermost dispatch wakes the timer; nested dispatches from modal loops don't
		// restart it.
		if (++depth == 1)
		{
			synchronized (sync)
			{
				sync.notify();
			}
		}
		try
		{
			super.dispatchEvent(event);
		}
		finally
		{
			// At the outermost level, restores cursors if they were set, otherwise cancels the
			// pending timer.
			if (depth == 1)
				waitTimer.stopTimer();
			--depth;
		}
	}

	private class WaitCursorTimer extends Thread
	{
		private boolean delayed;

		WaitCursorTimer()
		{
			super("Wait Cursor Thread");
		}

		void stopTimer()
		{
			synchronized (sync)
			{
				if (delayed)
				{
					delayed = false;
					for (int i = 0; i < windows.length; i++)
					{
						// Clears each window's own cursor so it falls back to its inherited one.
						windows[i].setCursor(null);
					}
				}
				else interrupt();
			}
		}

		public void run()
		{
			while (true)
				try
				{
					synchronized (sync)
					{
						sync.wait();
					}
					// If dispatch ends first, stopTimer interrupts this sleep and no cursor is
					// set. With delay 500, a 200 ms event never shows the hourglass.
					sleep(delay);
					synchronized (sync)
					{
						delayed = true;
						for (int i = 0; i < windows.length; i++)
						{
							windows[i].setCursor(WaitCursorEventQueue.this.waitCursor);
						}
					}
				}
				catch (InterruptedException ie)
				{ /* NOP */
				}
		}
	}

}
