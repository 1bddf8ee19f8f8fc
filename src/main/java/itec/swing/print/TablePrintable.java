/*
 * Prints a TableModel as a ruled grid, one Renderer per displayed column, with an optional header
 * row of column names that is printed sideways when a name is too wide for its column. The print
 * system calls print with page indexes. Each call records that page's imageable height and replays
 * the row heights from row 0 to find the page's first row. It then fills as many rows as fit below
 * the header. Column widths, row heights and header height are worked out on first use and kept in
 * fields until reset clears them. TmpFilterModel gives a row-filtered view of another model that
 * can be printed the same way.
 */
package itec.swing.print;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Printable that prints a <code>TableModel</code>.
 */
public class TablePrintable implements PrettyFlowingPrintable
{

    /**
     * Shared with FormatRenderer, which logs a warning here when a value cannot be formatted.
     */
    static final Log logger = LogFactory.getLog(TablePrintable.class);

	//the data to display.
	private TableModel model;
	
	//renderers for cells in the tables for cells in columns.
	private Renderer[] renderers;

    //The actual column order of the model.
    private int[] columns;

	/**
	 * A generic renderer for a table cell.
	 */
	public static interface Renderer {

		/**
		 * print passes a Graphics already translated and clipped to the cell's content area, so
		 * implementations draw from (0,0).
		 */
		void print(Graphics g, Object value);

		/**
		 * getRowHeight takes the largest of these over all columns as the row's content height.
		 */
		int getHeight(Graphics g, Object value);

        /**
         * Width stored only for convenience!
         */
        int getWidth(Graphics g, Object value);

        /**
         * Width stored only for convenience!
         */
        void setWidth(int w);
		
	}

    /**
     * A simple renderer for table cells.
     */
    public static abstract class AbstractRenderer implements Renderer
    {
        /**
         * In pt
         */
        protected int height;
        /**
         * In pt
         */
        protected int width;

        /**
         * A negative w is read by TablePrintable.print as a percentage of the leftover page width
         * and replaced through setWidth on the first page; h is a fixed cell height that
         * subclasses may ignore.
         */
        public AbstractRenderer(int w, int h)
        {
            this.width = w;
            this.height = h;
        }

        public int getHeight(Graphics g, Object value)
        {
            return height;
        }

        public int getWidth(Graphics g, Object value)
        {
            return width;
        }

        /**
         * Called by TablePrintable.print to turn a percentage width into points.
         */
        public void setWidth(int w)
        {
            this.width = w;
        }
    }

    /**
     * A simple renderer for text that supports line breaks.
     */
    public static class TextRenderer extends AbstractRenderer
    {
        /**
         * Holds SwingConstants.LEFT, CENTER or RIGHT; print has no default branch, so any other
         * value draws no text.
         */
        private int alignment;

        public TextRenderer(int w)
        {
            this(w, false);
        }

        public TextRenderer(int w, boolean rightAligned)
        {
            this(w, rightAligned ? SwingConstants.RIGHT : SwingConstants.LEFT);
        }

        /**
         * Height 0 is passed because getHeight is overridden to measure the wrapped text; a width
         * of zero is rejected, a negative (percentage) width is accepted.
         */
        public TextRenderer(int w, int alignment)
        {
            super(w, /* this is a dummy for auto-height*/ 0);
            this.alignment = alignment;
            if (width == 0)
                throw new IllegalStateException("text renderer must be wider than 0!");
        }

        public void print(Graphics g, Object value)
        {
            g = g.create();
            FontMetrics fm = g.getFontMetrics();
            int height = fm.getHeight();
            String str = toStringH(value);
            if (str == null)
                return;
            char[] chars = str.toCharArray();
            int nb = 0;
            // The baseline starts at the font ascent and moves down one font height per line; each
            // pass skips leading whitespace, then finds the exclusive end of the line.
            for (int y = fm.getAscent(); nb < chars.length; y += height)
            {
                int ob = nextStart(g, chars, nb);
                nb = nextBreak(g, chars, ob);

                switch(alignment)
                {
                case SwingConstants.LEFT:
                    g.drawChars(chars, ob, nb - ob, 0, y);
                    break;

                case SwingConstants.CENTER:
                    // Centers the line in the renderer width, e.g. width 100 and a 60pt line start
                    // at x = 20.
                    g.drawChars(chars, ob, nb - ob, (width - fm.charsWidth(chars, ob, nb - ob)) / 2, y);
                    break;

                case SwingConstants.RIGHT:
                    // Last case, so no break is needed; the line ends flush at the renderer width.
                    g.drawChars(chars, ob, nb - ob, width - fm.charsWidth(chars, ob, nb - ob), y);

                }
            }
        }

        /**
         * Returns the widest line after wrapping at this renderer's width; the header uses it to
         * decide whether a column name fits across its column.
         */
        public int realWidth(Graphics g, Object value)
        {
            String str = toStringH(value);
            if (str == null)
                return 0;
            char[] chars = str.toCharArray();
            int nb = 0;
            FontMetrics fm = g.getFontMetrics();
            int w = 0;
            while (nb < chars.length)
            {
                int ob = nextStart(g, chars, nb);
                nb = nextBreak(g, chars, ob);
                w = Math.max(w, fm.charsWidth(chars, ob, nb - ob));
            }
            return w;
        }

        //Caches the text of the last converted value to avoid repeated conversions.
        private Object last = null;
        private String str = null;
        /**
         * Caches by reference, so the value is converted again only when a different object is
         * passed; an equal but distinct object is converted again.
         */
        private String toStringH(Object o){
            if(last != o){
                last = o;
                str = toString(o);
            }
            return str;
        }

        /**
         * Override point for subclasses; a null result makes print draw nothing and getHeight
         * report one line.
         */
        protected String toString(Object o)
        {
            return o == null ? null : o.toString();
        }

        /**
         * Returns chars.length when only whitespace is left, which ends the callers' loops.
         */
        private int nextStart(Graphics g, char[] chars, int j)
        {
            for(; j < chars.length && Character.isWhitespace(chars[j]); j++);
            return j;
        }

        /**
         * Grows the line one char at a time; at the first i where chars[offset..i) is wider than
         * width it breaks before a whitespace at i, or else searches back for the last
         * non-letter-or-digit. E.g. "hello world" with room for 8 chars: at i = 9 'l' is no space,
         * the search finds the space at 5, and 5 is returned. A break on punctuation is placed
         * after it, and a word with no break point runs past the width. Since i starts at offset +
         * 1 and j > offset, each line holds at least one char.
         */
        private int nextBreak(Graphics g, char[] chars, int offset)
        {
            FontMetrics fm = g.getFontMetrics();
            for(int i = offset +1; i < chars.length; i++)
            {
                if(fm.charsWidth(chars, offset, i - offset) > width)
                {
                    if(Character.isWhitespace(chars[i]))
                        return i;
                    for(int j = i - 1; j > offset; j--)
                    {
                        if(!Character.isLetterOrDigit(chars[j]))
                            return Character.isWhitespace(chars[j]) ? j : j + 1;
                    }
                }
            }
            return chars.length;
        }

        /**
         * Null yields one line height and an empty string yields 0; with a 9pt font, three lines
         * give 9 + 13 + 13 = 35, since each extra line adds 2 * MARGIN.
         */
        public int getHeight(Graphics g, Object o)
        {
            String str = toStringH(o);
            g = g.create();
            int height = g.getFontMetrics().getHeight();
            if (str == null)
                return height;
            char[] chars = str.toCharArray();
            int y = 0;
            int b = 0;
            boolean w = false;
            while (b < chars.length)
            {
                //The first line takes the plain font height, every further line adds a margin
                y += w ? height + MARGIN * 2 : height;
                b = nextBreak(g, chars, nextStart(g, chars, b));
                w = true;
            }
            return y;
        }

        //Alignment methods
        public int getAlignment()
        {
            return alignment;
        }

        public void setAlignment(int alignment)
        {
            this.alignment = alignment;
        }
    }

    /**
     * A simple renderer for images that scales and centers.
     */
    public static class ImageRenderer extends AbstractRenderer
    {
        /**
         * Factor applied to the image's own size before centering it in the width × height box; a
         * scaled image larger than the box gets a negative offset.
         */
        private double scale;

        public ImageRenderer(int width, int height, double scale)
        {
            super(width, height);
            this.scale = scale;
        }

        public void print(Graphics g, Object value)
        {
            Image image = (Image) value;
            // AWT returns -1 for a dimension that is not yet known, which makes the drawn size
            // negative.
            int w = (int) (image.getWidth(null) * scale);
            int h = (int) (image.getHeight(null) * scale);
            int dw = (width - w) / 2;
            int dh = (height - h) / 2;
            g.translate(dw, dh);
            g.drawImage(image, 0, 0, w, h, null);
            g.setColor(new Color(0,0,0,1));
            g.fillRect(0, 0, w + 1, h + 1);
        }

    }
    
    public static class ImageIconRenderer extends ImageRenderer
    {
        public ImageIconRenderer(int w, int h, double s)
        {
            super(w, h, s);
        }

        /**
         * Null cells are left blank; any other value is expected to be an ImageIcon, and its Image
         * is drawn by ImageRenderer.
         */
        public void print(Graphics g, Object o)
        {
            if (o != null)
                super.print(g, ((ImageIcon)o).getImage());
        }
    }

    public static class FormatRenderer extends TextRenderer
    {
        Format format;
        public FormatRenderer(int w, Format f)
        {
            super(w);
            this.format = f;
        }

        /**
         * A formatting failure is logged and yields null, so the cell prints empty instead of
         * failing the page.
         */
        @Override
        protected String toString(Object o)
        {
            try
            {
                return o == null ? null : format.format(o);
            } catch (Throwable t)
            {
                TablePrintable.logger.warn("Failed to format " + o + " with " + format, t);
                return null;
            }
        }

    }

	/**
	 * Initializes a TablePrintable.
	 */
	public TablePrintable(TableModel model, int[] columns, Renderer[] renderers)
    {

        // Display position i shows model column columns[i] through renderers[i], so the arrays
        // must line up one to one.
        if (columns.length != renderers.length)
            throw new IllegalStateException("Invalid initialization for TablePrintable.  columns.length != renderers.length");
		this.model = model;
		this.renderers = renderers;
        this.columns = columns;
	}

    /**
     * Indexed by model row and holds the tallest cell height without margins; filled lazily, with
     * zero placeholders for rows not yet measured.
     */
    private List<Integer> rowHeights = new ArrayList<Integer>();
    static final int GRID_SIZE = 1;
    static final int MARGIN = 2;

    /**
	 * Computes the best banner height for given row. We use space on each side :)
	 */
	public int getRowHeight(Graphics g, int row)
	{
        int h;
        // Relies on rows being asked for in ascending order from 0, as print does; a row skipped
        // over keeps its 0 placeholder and later reports only the margins.
        if(row >= rowHeights.size()){

            h = 0;
            for (int col = 0; col < renderers.length; col++)
            {
                h = Math.max(h, renderers[col].getHeight(g, model.getValueAt(row, columns[col])));
            }
            while (rowHeights.size() <= row)
                rowHeights.add(0);
            rowHeights.set(row, h);

        }
        else
        {
            h = rowHeights.get(row);
        }
        
		// Adds MARGIN above and below; e.g. a tallest cell of 9 gives a row of 13.
		h += MARGIN * 2;
		return h;
	}

    //Colors (set them)
    public final static Color BORDER_COLOR = Color.GRAY;
    public final static Color CELL_BORDER_COLOR = Color.LIGHT_GRAY;
    public final static Color BAR_EVEN_COLOR = new Color(240, 240, 240);
    public final static Color BAR_ODD_COLOR = Color.WHITE;
    public final static Color HEADER_COLOR = Color.WHITE;
    public final static Color TEXT_COLOR = Color.BLACK;

    private Color borderColor = BORDER_COLOR;
    private Color cellBorderColor = CELL_BORDER_COLOR;
    private Color barEvenColor = BAR_EVEN_COLOR;
    /**
     * Used for odd rows; even rows use barEvenColor.
     */
    private Color barOldColor = BAR_ODD_COLOR;
    private Color headerColor = HEADER_COLOR;
    private Color textColor = TEXT_COLOR;

    public Color getBorderColor()
    {
        return borderColor;
    }

    public void setBorderColor(Color borderColor)
    {
        this.borderColor = borderColor;
    }

    public Color getCellBorderColor()
    {
        return cellBorderColor;
    }

    public void setCellBorderColor(Color cellBorderColor)
    {
        this.cellBorderColor = cellBorderColor;
    }

    public Color getBarEvenColor()
    {
        return barEvenColor;
    }

    public void setBarEvenColor(Color barEvenColor)
    {
        this.barEvenColor = barEvenColor;
    }

    public Color getBarOldColor()
    {
        return barOldColor;
    }

    public void setBarOldColor(Color barOldColor)
    {
        this.barOldColor = barOldColor;
    }

    public Color getHeaderColor()
    {
        return headerColor;
    }

    public void setHeaderColor(Color headerColor)
    {
        this.headerColor = headerColor;
    }

    public Color getTextColor()
    {
        return textColor;
    }

    public void setTextColor(Color textColor)
    {
        this.textColor = textColor;
    }

    /**
     * Zero means the widths are not yet worked out; reset sets it back to 0.
     */
    private int totalWidth = 0;
	/**
	 * Body cells use 7pt Serif; the header uses the same face, bold at 10pt.
	 */
	private Font font = new Font("Serif", Font.PLAIN, 7);

	private Font headFont = font.deriveFont(Font.BOLD).deriveFont(10f);
    private boolean showHeaders = true;

    /**
     * Header height plus 86, but never below 100; e.g. a 20pt header gives 106.
     */
    public int getMinPrintableHeight(Graphics g) {
        calculateHeadHeight((Graphics2D)g);
        return Math.max(100, headHeight + 86);
    }

    /**
     * {@inheritDoc}
     */
    public int getPrintedHeightOfLastPrintedPage() {
        // Header plus the rows drawn by the most recent print call.
        return tableHeight;
    }

    /**
     * Imageable height of each page seen so far, indexed by page number, used to replay page
     * breaks.
     */
    private List<Double> pageSizes = new ArrayList<Double>();
    private boolean lastRowPrinted;

    /**
     * {@inheritDoc}
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
    {
        // List.add at an index needs pageIndex to be at most the number of heights recorded, so
        // pages must be asked for in order starting at 0.
        pageSizes.add(pageIndex, pageFormat.getImageableHeight());
        g.setFont(font);
        int logicPageHeight;
        int numRow = 0;

        //Put the origin at the top end of the page
        ((Graphics2D)g).translate(pageFormat.getImageableX(), pageFormat.getImageableY());

        int pageWidth = (int) pageFormat.getImageableWidth();
        // One point is kept back so the bottom border line stays inside the imageable area.
        int pageHeight = (int) pageFormat.getImageableHeight() - 1;

        //Initialize total columns width and columns widths
        if(totalWidth == /* hack */ 0){
            // First pass adds the fixed widths and GRID_SIZE + 2 * MARGIN = 5 per column. E.g.
            // widths 100, -50 and -50 on a 500pt page give 115, so d = 383; each -50 becomes 191,
            // is set to 186, and the total ends at 497.
            for (int col = 0; col < renderers.length; col++)
            {
                int w = renderers[col].getWidth(g, null);
                if(w > 0)
                    totalWidth += w;
                totalWidth += GRID_SIZE + MARGIN * 2;
            }

            //Relative size: negative widths are percentages of the remaining page width
            double d = pageWidth - totalWidth - /* border/margin numbers */ 2;
            for (int col = 0; col < renderers.length; col++)
            {
                int w = renderers[col].getWidth(g, null);
                if(w < 0)
                {
                    // The share of d is truncated to whole points, and the renderer receives it
                    // minus the grid and margin space.
                    w = (int) (-w * d / 100);
                    renderers[col].setWidth(w - GRID_SIZE - MARGIN * 2);
                    totalWidth += w;
                }
            }
        }

        //Graphics init
        Graphics2D g1 = (Graphics2D)g.create();
        // g2 carries the bold header font, while g1 keeps the body font for the data rows.
        Graphics2D g2 = (Graphics2D)g1.create();
        g2.setFont(headFont);

        calculateHeadHeight(g2);

        //Move total to the current page's first row
        {
            // Replays page breaks from row 0 with the same fit test as the row loop below (row
            // ends before the recorded height minus 1). The two tests must stay identical, or rows
            // would repeat or be skipped between pages. A row that does not fit starts the next
            // page and is tested again there.
            int page = 0;
            logicPageHeight = headHeight;

            g.setFont(font);
            while (page < pageIndex)
            {
                // The rows ran out before the requested page began, so that page does not exist.
                if(numRow >= model.getRowCount())
                {
                    lastRowPrinted = true; //is also set later on, but necessary earlier...
                    return Printable.NO_SUCH_PAGE;
                }

                logicPageHeight += getRowHeight(g, numRow);
                if ((int) pageSizes.get(page).doubleValue() - 1 > logicPageHeight) {
                    numRow++;
                } else {
                    logicPageHeight = headHeight;
                    page++;
                }
            }
        }

        //Print header
        if(showHeaders)
        {
            g2.setColor(getHeaderColor());
            g2.fillRect(0, 0, totalWidth, headHeight);
            g2.setColor(getTextColor());

            Object value;
            // Wraps sideways names at the header height minus margins, since rotated text runs
            // along the header's height.
            TextRenderer rtr = new TextRenderer(headHeight - MARGIN * 3);
            int w;
            for (int col = 0; col < columns.length; col++)
            {
                value = model.getColumnName(columns[col]);
                w = renderers[col].getWidth(g2, null);
                TextRenderer tr = new TextRenderer(w - MARGIN * 2 - GRID_SIZE);
                //Sideways printing
                if(tr.realWidth(g2, value) > w - MARGIN * 2 - GRID_SIZE){
                    // Rotates by -90° so the name reads bottom to top; the translate, in rotated
                    // coordinates, moves the start to the bottom of the header.
                    Graphics2D g3 = (Graphics2D) g2.create();
                    g3.rotate(- Math.PI * 0.5);
                    g3.translate(- (headHeight - MARGIN - GRID_SIZE), 0);
                    rtr.print(g3, value);
                }
                else
                {
                    Graphics2D g3 = (Graphics2D)g2.create();
                    // Bottom-aligns a horizontal name in the header, MARGIN + 1 from the column's
                    // left edge.
                    g3.translate(MARGIN + 1, headHeight - MARGIN - GRID_SIZE - tr.getHeight(g3, value));
                    tr.print(g3, value);
                }
                // Advances to the next column by its width plus grid and margin space, matching
                // the column separators drawn later.
                g2.translate(w + GRID_SIZE + MARGIN * 2, 0);
            }
        }

        // Rows start below the header; headHeight is 0 when headers are hidden.
        g1.translate(0, headHeight);

        //Iterate through relevant data rows, print data
        int h;
        // h is assigned in the condition; the loop stops at the last row or at the first row that
        // would reach the page bottom.
        while (numRow < model.getRowCount() && logicPageHeight + (h = getRowHeight(g1, numRow)) < pageHeight)
        {
            //Fill bars
            Graphics gf = g1.create();
            // Alternates the bar color by model row index, so striping continues across pages.
            gf.setColor(numRow % 2 == 0 ? getBarEvenColor() : getBarOldColor());
            gf.fillRect(0, 0, totalWidth, h);
                
            //Print row
            g2 = (Graphics2D)g1.create();
            g2.setColor(getTextColor());
            Object value;
            for (int col = 0; col < columns.length; col++)
            {
                value = model.getValueAt(numRow, columns[col]);
                // Clips each cell to its renderer width and bottom-aligns it: a 13pt row with a
                // 9pt cell starts at y = 13 - 9 - 2 = 2.
                renderers[col].print(g2.create(MARGIN, h - renderers[col].getHeight(g2, value) - MARGIN, renderers[col].getWidth(g2, value), h), value);

                g2.translate(renderers[col].getWidth(g2, value) + GRID_SIZE + MARGIN * 2, 0);
            }

            logicPageHeight += h;
            g1.setColor(getCellBorderColor());
            // Each row gets a separator on its top edge; the last row's bottom edge is the outer
            // border.
            g1.drawLine(0, 0, totalWidth, 0);
            g1.translate(0, h);
            numRow++;
        }

        // Read through isLastPagePrintedLastPageOfObject to tell whether this page finished the
        // table.
        lastRowPrinted = numRow >= model.getRowCount();

        //Print borders
        Graphics g3 = g.create();
        g3.setColor(getCellBorderColor());
        int width = 0;
        // Separators sit at the cumulative column widths, so the last one falls on the right
        // border.
        for (int i = 0; i < renderers.length; i++) {
            width += renderers[i].getWidth(g3, null) + GRID_SIZE + MARGIN * 2;
            g3.drawLine(width, 1, width, logicPageHeight);  // column separator
        }

        g3.setColor(getBorderColor());
        g3.drawLine(0, 0, totalWidth, 0);                   // top
        g3.drawLine(0, 0, 0, logicPageHeight);              // left
        g3.drawLine(width, 0, width, logicPageHeight);      // right
        g3.drawLine(0, logicPageHeight, width, logicPageHeight);  // bottom

        // Kept for getTableHeight, getTableWidth and getPrintedHeightOfLastPrintedPage.
        tableHeight = logicPageHeight;
        tableWidth = width;

        return Printable.PAGE_EXISTS;
    }


    /**
     * {@inheritDoc}
     */
    public void reset()
    {
        // Clears the cached widths, row heights and header height so the next print call works
        // them out again.
        totalWidth = 0;
        rowHeights.clear();
        headHeight = -1;
        lastRowPrinted = false;
    }

    /**
     * -1 means not yet worked out; calculateHeadHeight recomputes only while it is negative.
     */
    private int headHeight = -1;

    private void calculateHeadHeight(Graphics2D g2)
    {
        if(! showHeaders)
        {
            headHeight = 0;
            return;
        }
        // Calculate head height (dynamic).
        if(headHeight < 0)
        {
            // Starts at 14; a column raises it only when its name must be printed sideways.
            headHeight = /* desired maximal default: */ 14;
            Object value;
            int w;
            int h;
            for (int col = 0; col < columns.length; col++)
            {
                value = model.getColumnName(columns[col]);
                w = renderers[col].getWidth(g2, null);
                // A width of 9999 leaves the name on one line, so h starts as its full unwrapped
                // width.
                TextRenderer r = new TextRenderer(9999);
                h = r.realWidth(g2, value);

                //Condition: Don't make sideways printing direction lines oversized.
                if(w > r.getHeight(g2, value)){
                    // Shrinks the trial width h, which becomes the header height when printed
                    // sideways, until the wrapped lines stack as wide as the column or h reaches
                    // the current height; h++ then steps back one point.
                    while(h > headHeight && w > r.getHeight(g2, value)){
                        h--;
                        r = new TextRenderer(h);
                    }

                    h++;
                }

                //Increase height if necessary.
                if (h > headHeight && r.realWidth(g2, value) > w - MARGIN * 2 - GRID_SIZE)
                {
                    // Raises the height and restarts at column 0, so every column is checked again
                    // against the new height; the loop ends because headHeight only grows.
                    headHeight = h;
                    col = -1; //restart loop code
                }
            }
            // Once every column is processed, 3 * MARGIN = 6 is added a single time.
            headHeight += MARGIN * 3;
        }
    }

    public boolean isLastPagePrintedLastPageOfObject() {
        return lastRowPrinted;
    }

    public int[] getColumns() {
        return columns;
    }

    /**
     * Builds its row map once, at construction, so later changes to the source model are not seen;
     * useRow runs inside the super constructor call, before the subclass's own fields are set.
     */
    public static abstract class TmpFilterModel extends AbstractTableModel
    {
        private TableModel model;
        private List<Integer> map;

        protected abstract boolean useRow(int row);

        public TmpFilterModel(TableModel model)
        {
            map = new ArrayList<Integer>();
            this.model = model;
            int m = model.getRowCount();
            for(int row = 0; row < m; row++){
                if(useRow(row))
                    map.add(row);
            }

        }

        public int getRowCount()
        {
            return map.size();
        }

        public int getColumnCount()
        {
            return model.getColumnCount();
        }

        /**
         * Receives the source model's row index; subclasses can override it to change the values
         * shown.
         */
        protected Object getRealValueAt(int row, int col){
            return model.getValueAt(row, col);
        }

        public Object getValueAt(int row, int col)
        {
            // Maps the filtered row to its source row through the map built at construction.
            return getRealValueAt(map.get(row), col);
        }

        public String getColumnName(int c)
        {
            return this.model.getColumnName(c);
        }
    }

    /**
     * Set at the end of each print call to the header and rows drawn on that page.
     */
    private int tableHeight = 0;
    private int tableWidth = 0;

    public int getTableHeight() {
        return tableHeight;
    }

    public int getTableWidth() {
        return tableWidth;
    }

    public boolean isShowHeaders() {
        return showHeaders;
    }

    /**
     * Turning headers back on after printing without them also needs reset, because the cached
     * height of 0 is not negative and so is not recomputed.
     */
    public void setShowHeaders(boolean showHeaders) {
        this.showHeaders = showHeaders;
    }
}
