/*
 * Adds an overload that turns a Throwable into a JOptionPane error dialog.
 */
package itec.swing;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * JOptionPane with a message dialog for a failure.
 */
public class ITECOptionPane extends JOptionPane
{
	/**
	 * Shows the failure's message, or its class name when it has none, as an error.
	 */
	public static void showMessageDialog(Component parent, Throwable t, String title)
	{
		String m = t.getMessage();
		// An exception without a message shows its full class name, such as java.io.IOException.
		showMessageDialog(parent, m == null ? t.getClass().getName() : m, title, ERROR_MESSAGE);
	}
}
