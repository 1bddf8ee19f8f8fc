/*
 * Groups the Renderer callback that gives each cell value its text in comma-separated export.
 */
package itec.swing;

/**
 * Comma-separated export of table cells.
 */
public class CSVSupport
{
	/**
	 * Gives the text of a cell value for export.
	 */
	public interface Renderer
	{
		public String toString(Object o);
	}
}
