package itec.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextArea;
import javax.swing.JToolTip;

/**
 * A tool tip that keeps the line breaks of its text and wraps lines wider than its maximum size.
 * Text beyond the maximum height is cut off.
 */
public class MultiLineToolTip extends JToolTip
{
	private final JTextArea area = new JTextArea();

	public MultiLineToolTip()
	{
		setLayout(new BorderLayout());
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
		area.setOpaque(false);
		add(area);
	}

	@Override
	public void setTipText(String tipText)
	{
		super.setTipText(tipText);
		area.setText(tipText);
	}

	/**
	 * As wide as the widest line, as tall as the wrapped text, and within the maximum size when one
	 * is set (the look and feel's own is one line tall).
	 */
	@Override
	public Dimension getPreferredSize()
	{
		Insets in = getInsets();
		Dimension max = isMaximumSizeSet() ? getMaximumSize() : new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
		area.setFont(getFont());
		area.setForeground(getForeground());
		FontMetrics fm = area.getFontMetrics(getFont());
		int width = 0;
		String text = getTipText();
		if (text != null)
			for (String line : text.split("\n"))
				width = Math.max(width, fm.stringWidth(line) + 2);
		width = Math.min(width, max.width - in.left - in.right);
		area.setSize(width, Short.MAX_VALUE);
		int height = Math.min(area.getPreferredSize().height, max.height - in.top - in.bottom);
		return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
	}

	/** Only the background: the text area paints the text. */
	@Override
	protected void paintComponent(Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
