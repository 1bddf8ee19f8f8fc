/*
 * Loads images bundled next to this class. The lookup is relative to the itec/blue package, so
 * name "x" resolves to itec/blue/images/x.png.
 */
package itec.blue;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * The program's images, kept as resources under itec/blue/images.
 */
public class GraphicManager
{
	private GraphicManager()
	{
	}

	/**
	 * @param name the path of a PNG image below the images folder, without ".png"
	 */
	public static ImageIcon getIcon(String name)
	{
		return getIcon(name, "png");
	}

	/**
	 * @param name the path of the image below the images folder, without extension
	 * @param extension such as "gif"
	 * @throws IllegalArgumentException if there is no such image
	 */
	public static ImageIcon getIcon(String name, String extension)
	{
		URL url = GraphicManager.class.getResource("images/" + name + "." + extension);
		// A missing resource throws at once instead of producing an empty icon.
		if (url == null)
			throw new IllegalArgumentException("No image " + name + "." + extension);
		return new ImageIcon(url);
	}
}
