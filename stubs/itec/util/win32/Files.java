// Stand-in for the Windows shell-folder helper, which asks Windows for the user's desktop and
// Start-menu programs folders and sets the hidden attribute. Off Windows it names folders in the
// user's home and leaves hiding to the file name.
package itec.util.win32;

import java.io.File;

/**
 * The user's shell folders.
 */
public class Files
{
	private Files()
	{
	}

	public static File getDesktopFolder()
	{
		return new File(System.getProperty("user.home"), "Desktop");
	}

	public static File getProgramsFolder()
	{
		return new File(System.getProperty("user.home"), "Programs");
	}

	/**
	 * Does nothing here.
	 */
	public static void setHidden(File file)
	{
	}
}
