/*
 * Filters table rows by free text. setPattern splits the trimmed pattern on whitespace and
 * compiles each word into a case-insensitive matcher. matches then accepts a row only when every
 * matcher finds its word in the string value of at least one column. The matchers are kept in keys
 * and reset for each cell they test.
 */
package itec.swing;

import com.torriza.vei.util.Resources;

import itec.util.Messages;

import java.awt.Component;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.table.TableModel;

/**
 * Matches a row if each of the space-separated patterns in the filter is found
 * (case-insensitively) in the string value of some column of the table model.
 */
public class TableModelStringFilter implements TableModelFilter
{
	private static final Messages msg  = Messages.getMessages(Resources.class);

	protected Matcher[] keys = new Matcher[0];
	protected String pattern;

	protected TableModelStringFilter()
	{
	}

	public String getPattern()
	{
		return pattern;
	}

	public void
		setPattern(String pattern)
	{
		this.pattern = pattern;
		// A null pattern leaves no keys, so matches accepts every row.
		if (pattern == null)
			keys = new Matcher[0];
		else
		{
			// An empty or all-blank pattern trims to "", whose split yields one empty key; an
			// empty regex finds a match in any string, so any row with a non-null cell passes.
			String[] keyParts = pattern.trim().split("\\s+");
			keys = new Matcher[keyParts.length];
			for (int i = 0; i < keyParts.length; i++)
			{
				// A key that does not compile as a pattern is matched as literal text.
				keys[i] = Pattern.compile(Pattern.quote(keyParts[i]), Pattern.CASE_INSENSITIVE).matcher("");
				try
				{
					keys[i] = Pattern.compile(keyParts[i], Pattern.CASE_INSENSITIVE).matcher("");
				}
				catch (PatternSyntaxException pme)
				{
					// When the error index is positive, the text before it is compiled instead,
					// and once more after a second failure; otherwise the quoted literal stays.
					int e = pme.getIndex();
					if (e > 0)
					{
						try
						{
							keys[i] = Pattern.compile(keyParts[i].substring(0, e), Pattern.CASE_INSENSITIVE)
									.matcher("");
						}
						catch (PatternSyntaxException pme2)
						{
							e = pme2.getIndex();
							if (e > 0)
							{
								try
								{
									keys[i] = Pattern.compile(keyParts[i].substring(0, e), Pattern.CASE_INSENSITIVE)
											.matcher("");
								}
								catch (PatternSyntaxException pme3)
								{
									continue;
								}
							}
						}
					}
				}
			}
		}
	}

	public
		TableModelStringFilter(String pattern)
	{
		setPattern(pattern);
	}

	@Override
	public boolean
		matches(TableModel model, int row)
	{
		// The labelled continue moves to the next key once any column matches; exceptions from a
		// cell count as no match.
		nextKey: for (Matcher matcher : keys)
		{
			for (int column = 0; column < model.getColumnCount(); column++)
			{
				try
				{
					Object value = model.getValueAt(row, column);
					if (value != null && matcher.reset(value.toString()).find())
						continue nextKey;
				}
				catch (Throwable t)
				{
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public String getName()
	{
		return msg.msg("TableModelStringFilter.name");
	}

	@Override
	public int activate(Component c)
	{
		return 0;
	}
}
