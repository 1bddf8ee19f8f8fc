/*
 * A static wrapper over ServletContext.getInitParameter.
 */
package itec.util.servlet;

import javax.servlet.ServletContext;

/**
 * Settings of a web application.
 */
public final class Servers {
	private Servers() {
	}

	/**
	 * Returns the context's init parameter of that name (from web.xml), or null when it has none.
	 */
	public static String getParameter(ServletContext context, String name) {
		return context.getInitParameter(name);
	}
}
