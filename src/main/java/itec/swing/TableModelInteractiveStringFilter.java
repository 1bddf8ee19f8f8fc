/*
 * Extends TableModelStringFilter with a prompt. activate shows an input dialog filled with the
 * current pattern and turns the answer into the 0, 1 or 2 codes that TableModelFilter defines.
 */
package itec.swing;

import com.torriza.vei.util.Resources;

import itec.util.Messages;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * A string filter that asks the user for its search words when it is activated.
 */
public class TableModelInteractiveStringFilter extends TableModelStringFilter
{
	private static final Messages msg = Messages.getMessages(Resources.class);

	public TableModelInteractiveStringFilter()
	{
	}

	/**
	 * A name of its own, so that a stored search of words typed in the find dialog is not taken
	 * for this filter when the table's settings are read back.
	 */
	@Override
	public String getName()
	{
		return msg.msg("TableModelInteractiveStringFilter.name");
	}

	/**
	 * Asks for the words, offering the current ones. Cancel gives 2, blank words clear the filter
	 * (1), anything else becomes the pattern (0).
	 */
	@Override
	public int activate(Component c)
	{
		Object words = JOptionPane.showInputDialog(c, msg.msg("TableModelInteractiveStringFilter.prompt"), getName(),
				JOptionPane.QUESTION_MESSAGE, null, null, getPattern());
		if (words == null)
			return 2;
		// Blank input clears the filter but leaves the old pattern in place. Only a non-blank
		// answer replaces it, so an answer of spaces keeps the old words for the next prompt.
		if (words.toString().trim().length() == 0)
			return 1;
		setPattern(words.toString());
		return 0;
	}
}
