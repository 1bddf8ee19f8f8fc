/*
 * Base for session elements of panels that hold a single table, with TableElement as the table
 * element type.
 */
package itec.blue.session;

import com.torriza.serviceframework.sessions.SFTablePanelElement;

/**
 * The element of one of the program's panels that show one table.
 * 
 * @param <T> the panel
 */
public abstract class TablePanelElement<T> extends SFTablePanelElement<T, TableElement>
{
	public TablePanelElement()
	{
	}

	public TablePanelElement(T panel)
	{
		// TableElement.class tells the base which element type to use for the panel's table.
		super(TableElement.class, panel);
	}
}
