/*
 * Session element for a SortedTable; the table constructor passes the table to the base class.
 */
package itec.blue.session;

import com.torriza.serviceframework.sessions.SFTableElement;

import itec.swing.SortedTable;

/**
 * The settings of one of the program's tables in a session.
 */
public class TableElement extends SFTableElement
{
	public TableElement()
	{
	}

	public TableElement(SortedTable table)
	{
		super(table);
	}
}
