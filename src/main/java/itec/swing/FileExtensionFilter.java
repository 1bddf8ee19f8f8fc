/*
 * Filters a file chooser by one extension. accept lowercases each name and compares its end with
 * the extension, which the constructor lowercased once. Folders always pass, so they can still be
 * browsed.
 */
package itec.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and the files whose names end with one extension, whatever its case.
 */
public class FileExtensionFilter extends FileFilter
{
	private final String description;

	private final String extension;

	/**
	 * @param extension the end of the accepted names, such as ".template"
	 */
	public FileExtensionFilter(String description, String extension)
	{
		this.description = description;
		this.extension = extension.toLowerCase();
	}

	@Override
	public boolean accept(File f)
	{
		// With ".template", "Shop.TEMPLATE" passes and "shop.txt" does not.
		return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
	}

	@Override
	public String getDescription()
	{
		return description;
	}
}
