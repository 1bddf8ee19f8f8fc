/*
 * Opens JDO persistence managers (Pos) for servlets and runs each in an optimistic transaction. A
 * database URL comes from an explicit name or the context's "database-url" parameter, with
 * localhost rewritten to the local host name, and is mapped to a factory reused through a static
 * field or context attributes. Per-request instances are stored as request attributes keyed by URL
 * plus rollback flag, and are also kept in one shared list so the static commit and rollback can
 * end them all. Ending a transaction closes the Pos and detaches the instance from the request.
 */
package itec.pos;

import itec.util.servlet.Servers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public final class ServletSupport implements WarningListener
{
	/**
	 * Request attribute holding the list of every instance created for that request, in creation
	 * order.
	 */
	private static final String SERVLET_SUPPORTS = "$itec.pos.ServletSupport_list$";

	private ServletRequest request;
	private String databaseURL;
	private Pos pos;
	private Transaction transaction;
	private boolean rollbackOnly;
	private static PersistenceManagerFactory defaultFactory;
	private static String defaultDatabaseURL;
	private String warningAttribute;
	private String requestKey;

	/**
	 * An explicit name is rewritten on every call, while the context default is resolved once and
	 * kept statically, so the first call's parameter serves all later calls.
	 */
	public static String getURL(ServletContext context, String database)
	{
		if ( database != null )
			return fixDatabaseURL(database);

		if ( defaultDatabaseURL == null )
			defaultDatabaseURL = fixDatabaseURL(Servers.getParameter(context, "database-url"));

		return defaultDatabaseURL;
	}

	/**
	 * Opens the Pos with the configured credentials only when a user parameter is set, otherwise
	 * with the factory's defaults.
	 */
	private static Pos newPos(
		ServletContext context,
		String databaseURL)
	{
		PersistenceManagerFactory factory = getFactory(context, databaseURL);
		String user = Servers.getParameter(context, "database-user");
		String password = Servers.getParameter(context, "database-password");
		Pos pos = (Pos) (user == null ? factory.getPersistenceManager() : factory.getPersistenceManager(user,
			password));

		return pos;
	}

	public static PersistenceManagerFactory getFactory(
		ServletContext context,
		String databaseURL)
	{
		Properties factoryProperties = new Properties();
		String user = Servers.getParameter(context, "database-user");
		String password = Servers.getParameter(context, "database-password");

		if ( user != null )
			factoryProperties.put("javax.jdo.option.ConnectionUserName", user);
		if ( password != null )
			factoryProperties.put("javax.jdo.option.ConnectionPassword", password);
		factoryProperties.put("javax.jdo.option.ConnectionURL", databaseURL);

		PersistenceManagerFactory factory;

		// The identity test lets a null URL match a null default without calling equals; the
		// default URL shares one static factory.
		if ( databaseURL == defaultDatabaseURL || databaseURL.equals(defaultDatabaseURL) )
		{
			if ( defaultFactory == null )
				defaultFactory = PosFactory.getPersistenceManagerFactory(factoryProperties, false);
			factory = defaultFactory;
		}
		else
		{
			factory = (PersistenceManagerFactory) context.getAttribute(databaseURL);
		}

		// Reached when the context holds no factory for this URL yet; a null URL is replaced by
		// the default one.
		if ( factory == null )
		{
			factoryProperties.put(
				"javax.jdo.option.ConnectionURL",
				databaseURL == null ? defaultDatabaseURL : databaseURL);
			factory = PosFactory.getPersistenceManagerFactory(factoryProperties, false);
		}

		// Stores the factory under its URL, the default one included, so later lookups by URL find
		// it in the context.
		context.setAttribute(databaseURL, factory);

		return factory;
	}

	public static Pos createPos(
		ServletContext context,
		String database)
	{
		return newPos(context, getURL(context, database));
	}

	public static Pos createPos(ServletContext context)
	{
		return newPos(context, getURL(context, null));
	}

	public static String fixDatabaseURL(String database)
	{
		if ( database == null )
			database = "poet://localhost/vData";

		int local = database.indexOf("//localhost");

		if ( local >= 0 )
		{
			try
			{
				database =
					database.substring(0, local + 2)
						+ InetAddress.getLocalHost().getHostName()
						+ database.substring(local + 11);
			}
			catch (UnknownHostException uhe)
			{
				uhe.printStackTrace();
			}
		}

		return database;
	}

	public ServletSupport(
		ServletContext context,
		String database,
		boolean rollbackOnly)
	{
		this.rollbackOnly = rollbackOnly;
		databaseURL = getURL(context, database);
		pos = newPos(context, databaseURL);
	}

	public ServletSupport(
		ServletContext context,
		String database)
	{
		this(context, database, false);
	}

	/**
	 * Registers itself under URL plus flag before opening the Pos, so getServletSupport finds it
	 * by that key, and appends itself to the request's list, creating the list on first use.
	 */
	private ServletSupport(
		ServletContext context,
		ServletRequest request,
		String url,
		boolean rollbackOnly,
		String warningAttribute)
	{
		this.rollbackOnly = rollbackOnly;
		this.request = request;
		this.warningAttribute = warningAttribute;
		requestKey = url + rollbackOnly;
		request.setAttribute(requestKey, this);
		databaseURL = url;
		pos = newPos(context, url);
		List<ServletSupport> l = (List<ServletSupport>) request.getAttribute(SERVLET_SUPPORTS);

		if ( l == null )
			request.setAttribute(SERVLET_SUPPORTS, l = new ArrayList<ServletSupport>(1));
		l.add(this);
		if ( warningAttribute != null )
			pos.addTransactionWarningListener(this);
	}

	public static ServletSupport getServletSupport(
		ServletRequest request,
		String database)
	{
		return getServletSupport(request, database, false, null);
	}

	public static ServletSupport getServletSupport(
		ServletRequest request,
		boolean rollbackOnly)
	{
		return getServletSupport(request, null, rollbackOnly, null);
	}

	public static ServletSupport getServletSupport(
		ServletRequest request,
		String database,
		boolean rollbackOnly)
	{
		return getServletSupport(request, database, rollbackOnly, null);
	}

	/**
	 * The lookup key is the URL followed by "true" or "false", so one request can hold a
	 * committing and a rollback-only instance per database; only a newly made instance is begun,
	 * and a reused one keeps its first warning attribute.
	 */
	public static ServletSupport getServletSupport(
		ServletRequest request,
		String database,
		boolean rollbackOnly,
		String warningAttribute)
	{
		ServletContext context = ((HttpServletRequest) request).getSession().getServletContext();
		String url = getURL(context, database);
		ServletSupport support = (ServletSupport) request.getAttribute(url + rollbackOnly);

		if ( support == null )
		{
			support = new ServletSupport(context, request, url, rollbackOnly, warningAttribute);
			support.begin();
		}
		return support;
	}

	public static Pos getPos(
		ServletRequest request,
		String database)
	{
		return getPos(request, database, false);
	}

	public static Pos getPos(
		ServletRequest request,
		String database,
		boolean rollbackOnly)
	{
		ServletSupport support = getServletSupport(request, database, rollbackOnly);
		return support.getPos();
	}

	public static Pos getPos(
		ServletRequest request,
		boolean rollbackOnly)
	{
		return getPos(request, null, rollbackOnly);
	}

	public static Pos getPos(ServletRequest request)
	{
		return getPos(request, null, false);
	}

	public static ServletSupport getServletSupport(ServletRequest request)
	{
		return getServletSupport(request, null);
	}

	public Pos getPos()
	{
		return pos;
	}

	/**
	 * Undoes the request registration, then closes the Pos, printing any error instead of throwing
	 * it; afterwards getPos returns null.
	 */
	private void remove()
	{
		if ( request != null )
		{
			List supports = (List) request.getAttribute(SERVLET_SUPPORTS);

			if ( supports != null )
				supports.remove(this);
			request.removeAttribute(requestKey);
		}
		if ( pos != null )
		{
			try
			{
				pos.close();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			pos = null;
		}
		transaction = null;
	}

	/**
	 * Returns true only on the first call. A transaction that is already active is adopted without
	 * changing its settings; otherwise rollback-only instances drop locks before the optimistic
	 * begin.
	 */
	public boolean begin()
	{
		if ( transaction == null )
		{
			transaction = pos.currentTransaction();
			if ( !transaction.isActive() )
			{
				if ( rollbackOnly )
					pos.setNoLocks();
				transaction.setOptimistic(true);
				transaction.begin();
			}
			return true;
		}
		else
			return false;
	}

	/**
	 * A rollback-only instance never commits; remove runs in finally, so the Pos is closed even
	 * when the commit throws.
	 */
	public void commit()
	{
		if ( rollbackOnly )
		{
			rollback();
		}
		else
		{
			try
			{
				if ( transaction != null && transaction.isActive() )
					transaction.commit();
			}
			finally
			{
				remove();
			}
		}
	}

	public void rollback()
	{
		try
		{
			if ( transaction != null && transaction.isActive() )
				transaction.rollback();
		}
		finally
		{
			remove();
		}
	}

	public static void commit(ServletRequest request)
	{
		List supports = (List) request.getAttribute(SERVLET_SUPPORTS);

		if ( supports != null )
		{
			// Walks backwards because each commit removes its instance from this same list; this
			// also ends instances in reverse creation order.
			for (int i = supports.size() - 1; i >= 0; i--)
				((ServletSupport) supports.get(i)).commit();
		}
	}

	public static void rollback(ServletRequest request)
	{
		List supports = (List) request.getAttribute(SERVLET_SUPPORTS);

		if ( supports != null )
		{
			for (int i = supports.size() - 1; i >= 0; i--)
				((ServletSupport) supports.get(i)).rollback();
		}
	}

	/**
	 * Only affects later calls to commit; the request key still carries the flag given at
	 * creation.
	 */
	public void setRollbackOnly()
	{
		rollbackOnly = true;
	}

	@Override
	public void warning(PersistenceManager persistenceManager, Object offender, String message)
	{
		// Appends each message to the request attribute, separated by a newline, so every warning
		// raised during the request is kept.
		if ( request != null && warningAttribute != null )
		{
			String warning = (String) request.getAttribute(warningAttribute);
			if ( warning == null )
				request.setAttribute(warningAttribute, message);
			else
				request.setAttribute(warningAttribute, warning + "\n" + message);
		}
	}
}
