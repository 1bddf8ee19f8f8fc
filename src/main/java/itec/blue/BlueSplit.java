/*
 * A subclass of the framework's BlueSplit under this package; both constructors only pass through
 * to it.
 */
package itec.blue;

import java.awt.Component;

/**
 * The split that the program's tear-offs split into.
 */
public class BlueSplit extends com.torriza.serviceframework.BlueSplit
{
	public BlueSplit()
	{
	}

	public BlueSplit(int orientation, Component first, Component second)
	{
		super(orientation, first, second);
	}
}
