/*
 * Stand-in for the Windows helper that reads the Windows version (the NT major
 * version: 5 for XP, 6 and above for newer Windows). Off Windows there is no
 * such version: the machine is taken as a Windows 10.
 */
package com.torriza.vei.quebec.windowsHelpers;

public class WindowsVersion {

	public static int getWindowsVersion() {
		return 10;
	}
}
