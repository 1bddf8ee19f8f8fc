// Stand-in for the Windows shell-link helper, which writes a .lnk shortcut through the Windows
// shell. Off Windows it writes a plain text file with the same command line.
package itec.util.win32;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A shortcut that starts a program with arguments.
 */
public class ShellLink
{
	private final String program;

	private final String arguments;

	private final String icon;

	private final String tip;

	public ShellLink(String program, String arguments, String icon, String tip)
	{
		this.program = program;
		this.arguments = arguments;
		this.icon = icon;
		this.tip = tip;
	}

	public void save(File file) throws IOException
	{
		String text = program + " " + arguments + "\nicon=" + icon + "\ntip=" + tip + "\n";
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
