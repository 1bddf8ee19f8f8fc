/*
 * Runs JOptionPane dialogs on the event thread and hands the answer back to whatever thread
 * called. Both public methods wrap their dialog in a Callable and pass it to onEventThread, which
 * runs it directly or through invokeAndWait.
 */
package com.torriza.swing;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * JOptionPane dialogs that may be asked for from any thread: they are shown on the event thread
 * and the caller waits for the answer.
 */
public class SafeOptionPane
{
	private SafeOptionPane()
	{
	}

	public static void showMessageDialog(final Component parent, final Object message, final String title,
			final int messageType, final Icon icon)
	{
		onEventThread(new Callable<Object>()
		{
			public Object call()
			{
				JOptionPane.showMessageDialog(parent, message, title, messageType, icon);
				return null;
			}
		});
	}

	/**
	 * @return the chosen option, or JOptionPane.CLOSED_OPTION when the waiting thread is interrupted
	 */
	public static int showOptionDialog(final Component parent, final Object message, final String title,
			final int optionType, final int messageType, final Icon icon, final Object[] options,
			final Object initialValue)
	{
		Integer answer = onEventThread(new Callable<Integer>()
		{
			public Integer call()
			{
				return JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon, options,
						initialValue);
			}
		});
		return answer == null ? JOptionPane.CLOSED_OPTION : answer;
	}

	@SuppressWarnings("unchecked")
	private static <T> T onEventThread(final Callable<T> dialog)
	{
		try
		{
			// invokeAndWait cannot be called from the event thread itself, so there the dialog
			// runs in place.
			if (SwingUtilities.isEventDispatchThread())
				return dialog.call();
			// A one-slot array carries the result out of the Runnable, which cannot assign a local
			// variable.
			final Object[] answer = new Object[1];
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					try
					{
						answer[0] = dialog.call();
					}
					catch (Exception e)
					{
						// invokeAndWait reports this as an InvocationTargetException, whose cause
						// is wrapped again below.
						throw new IllegalStateException(e);
					}
				}
			});
			return (T) answer[0];
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so the caller still sees it, and answers null.
			Thread.currentThread().interrupt();
			return null;
		}
		catch (InvocationTargetException e)
		{
			throw new IllegalStateException(e.getCause());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
