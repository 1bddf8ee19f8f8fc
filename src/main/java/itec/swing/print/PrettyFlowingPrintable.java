package itec.swing.print;

import java.awt.Graphics;
import java.awt.print.Printable;

/**
 * A Printable that can flow over several pages and share a page with other printables: it says
 * how much room it needs and how much of the last page it used.
 */
public interface PrettyFlowingPrintable extends Printable
{
    /**
     * @return the least height worth starting this printable on a page
     */
    public int getMinPrintableHeight(Graphics g);

    /**
     * @return the height used on the page printed last
     */
    public int getPrintedHeightOfLastPrintedPage();

    /**
     * Forgets the measurements of the last print job.
     */
    public void reset();

    /**
     * @return true if the page printed last finished this printable
     */
    public boolean isLastPagePrintedLastPageOfObject();
}
