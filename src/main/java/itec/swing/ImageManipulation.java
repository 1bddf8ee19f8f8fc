/*
 * Static helper, never instantiated, that scales an icon into a square bound.
 */
package itec.swing;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Scaling of icons.
 */
public class ImageManipulation
{
	private ImageManipulation()
	{
	}

	/**
	 * @return the icon scaled so that its larger side is size pixels, keeping its shape
	 */
	public static ImageIcon getScaledIcon(ImageIcon icon, int size)
	{
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		// For example, 200 by 100 to size 50 gives scale 0.25 and a 50 by 25 icon.
		double scale = (double) size / Math.max(w, h);
		// Each side is at least 1 pixel; otherwise 1000 by 2 to size 50 would round 0.1 down to 0.
		return new ImageIcon(icon.getImage().getScaledInstance(Math.max(1, (int) Math.round(w * scale)),
				Math.max(1, (int) Math.round(h * scale)), Image.SCALE_SMOOTH));
	}
}
