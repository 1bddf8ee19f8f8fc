/*
 * Creates the factory for a database URL and holds the JDO options that every factory shares. The
 * static getPersistenceManagerFactory picks the implementation by URL prefix, and only dbm: leads
 * to one. Options live in one Properties object, copied from the caller's at construction and read
 * and written through the javax.jdo.option keys. RetainValues, NontransactionalRead and
 * NontransactionalWrite are fixed, and their setters accept only the fixed value. The JDO features
 * grouped at the end throw the exception that unsupported builds. Subclasses add the managers, the
 * maintenance calls and the status events.
 */
package itec.pos;

import itec.pos.dbm.DBMPersistenceManagerFactory;
import itec.util.incident.StatusListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.jdo.FetchGroup;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.datastore.DataStoreCache;
import javax.jdo.listener.InstanceLifecycleListener;
import javax.jdo.metadata.JDOMetadata;
import javax.jdo.metadata.TypeMetadata;

/**
 * Makes the PersistenceManagers of one object database and runs its maintenance. The database is
 * named by a URL: dbm:&lt;file&gt; is a DBM file, with the options DBM.createDBM reads after the path
 * (e.g. dbm:data.dbm;compressed). poet: URLs name POET, a commercial object database that is not
 * available, and are refused.
 */
public abstract class PosFactory implements PersistenceManagerFactory {
	/**
	 * Public so callers can build the Properties they hand to getPersistenceManagerFactory.
	 */
	public static final String CONNECTION_URL = "javax.jdo.option.ConnectionURL";
	private static final String USER = "javax.jdo.option.ConnectionUserName";
	private static final String PASSWORD = "javax.jdo.option.ConnectionPassword";
	private static final String OPTIMISTIC = "javax.jdo.option.Optimistic";
	private static final String IGNORE_CACHE = "javax.jdo.option.IgnoreCache";
	private static final String MULTITHREADED = "javax.jdo.option.Multithreaded";

	/**
	 * putAll copies the entries, so later changes to the caller's Properties do not reach this
	 * factory.
	 */
	private final Properties options = new Properties();
	/**
	 * A copy-on-write list, so each notification iterates a snapshot, and a listener added
	 * meanwhile is first called on the next notification.
	 */
	private final transient List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();

	protected PosFactory(Properties properties) {
		options.putAll(properties);
	}

	/**
	 * Opens an existing database.
	 */
	public static PosFactory getPersistenceManagerFactory(String url) {
		// Passes create as false, so a database that does not exist is not made here.
		return getPersistenceManagerFactory(urlProperties(url), false);
	}

	/**
	 * Properties naming only the database URL.
	 */
	protected static Properties urlProperties(String url) {
		Properties p = new Properties();
		p.put(CONNECTION_URL, url);
		return p;
	}

	/**
	 * Opens the database named by javax.jdo.option.ConnectionURL, making it first if create is set
	 * and it does not exist. The other javax.jdo.option properties set the defaults of the managers.
	 */
	public static PosFactory getPersistenceManagerFactory(Properties properties, boolean create) {
		// The prefix test is case-sensitive: dbm:data.dbm opens a DBM file, while DBM:data.dbm and
		// a missing URL fall to the last line, where a missing URL reads as Unknown database URL
		// null.
		String url = properties.getProperty(CONNECTION_URL);
		if (url != null && url.startsWith("dbm:")) return new DBMPersistenceManagerFactory(properties, create);
		// Refused with its own message, apart from other unknown URLs.
		if (url != null && url.startsWith("poet:"))
			throw new JDOUnsupportedOptionException("Unsupported database " + url
					+ ": POET is a commercial object database that is not available here. Use a dbm:<file> URL.");
		// Any other scheme, or no URL at all, is a fatal user error rather than an unsupported
		// option.
		throw new JDOFatalUserException("Unknown database URL " + url + ". Use a dbm:<file> URL.");
	}

	/**
	 * The exception for a JDO call this database has no use for.
	 */
	public static JDOUnsupportedOptionException unsupported(String what) {
		// Returns the exception rather than throwing it, so callers write throw unsupported(...)
		// and the compiler sees that the method ends there.
		return new JDOUnsupportedOptionException(what + " is not supported by this database.");
	}

	public void addStatusListener(StatusListener listener) {
		statusListeners.add(listener);
	}

	/**
	 * Tells every status listener.
	 */
	protected void status(Consumer<StatusListener> call) {
		// Listeners run in the order they were added; one that throws stops the ones after it, and
		// its exception reaches the caller.
		statusListeners.forEach(call);
	}

	/**
	 * Brings the stored schema in line with the classes.
	 */
	public abstract void update();

	/**
	 * Rewrites every object in the current version of its class.
	 */
	public abstract void versionAll();

	/**
	 * Frees the space of objects that are gone.
	 */
	public abstract void garbageCollection();

	public abstract void reorganize();

	public abstract void reindex();

	public PersistenceManager getPersistenceManager(String userName, String password) {
		// Only the password is checked and userName is ignored. String.valueOf turns null into
		// text on either side, so a null password is accepted when none is configured.
		if (!String.valueOf(password).equals(String.valueOf(getConnectionPassword())))
			throw new JDOFatalUserException("Wrong password for " + getConnectionURL());
		return getPersistenceManager();
	}

	public String getConnectionURL() {
		return options.getProperty(CONNECTION_URL);
	}

	public void setConnectionURL(String url) {
		options.setProperty(CONNECTION_URL, url);
	}

	public String getConnectionUserName() {
		return options.getProperty(USER);
	}

	public void setConnectionUserName(String userName) {
		options.setProperty(USER, userName);
	}

	/**
	 * Protected, so anyone can set the password but only subclasses and this package can read it
	 * back.
	 */
	protected String getConnectionPassword() {
		return options.getProperty(PASSWORD);
	}

	public void setConnectionPassword(String password) {
		options.setProperty(PASSWORD, password);
	}

	public boolean getOptimistic() {
		// parseBoolean gives false for a missing option and for any text other than true in any
		// case, so an unset factory is not optimistic; the other boolean getters work the same
		// way.
		return Boolean.parseBoolean(options.getProperty(OPTIMISTIC));
	}

	public void setOptimistic(boolean flag) {
		options.setProperty(OPTIMISTIC, String.valueOf(flag));
	}

	public boolean getIgnoreCache() {
		return Boolean.parseBoolean(options.getProperty(IGNORE_CACHE));
	}

	public void setIgnoreCache(boolean flag) {
		options.setProperty(IGNORE_CACHE, String.valueOf(flag));
	}

	public boolean getMultithreaded() {
		return Boolean.parseBoolean(options.getProperty(MULTITHREADED));
	}

	public void setMultithreaded(boolean flag) {
		options.setProperty(MULTITHREADED, String.valueOf(flag));
	}

	/**
	 * Instances keep their values after commit.
	 */
	public boolean getRetainValues() {
		return true;
	}

	public void setRetainValues(boolean flag) {
		// Only true is accepted, matching the constant getter; false throws the unsupported
		// exception.
		if (!flag) throw unsupported("RetainValues false");
	}

	/**
	 * Objects may always be read outside a transaction.
	 */
	public boolean getNontransactionalRead() {
		return true;
	}

	public void setNontransactionalRead(boolean flag) {
		if (!flag) throw unsupported("NontransactionalRead false");
	}

	/**
	 * Objects are only written by a transaction.
	 */
	public boolean getNontransactionalWrite() {
		return false;
	}

	public void setNontransactionalWrite(boolean flag) {
		// Only false is accepted, since objects are written only by a transaction.
		if (flag) throw unsupported("NontransactionalWrite");
	}

	public Properties getProperties() {
		Properties p = new Properties();
		// Reports only the vendor and version keys; no connection option appears here.
		p.setProperty("VendorName", "itec");
		p.setProperty("VersionNumber", "1");
		return p;
	}

	public Collection<String> supportedOptions() {
		// Lists only these four; the other getters and setters of this class are not advertised
		// here, even where they work.
		return Arrays.asList("javax.jdo.option.Optimistic", "javax.jdo.option.RetainValues",
				"javax.jdo.option.NontransactionalRead", "javax.jdo.query.JDOQL");
	}

	// JDO calls this database has no use for

	public String getConnectionDriverName() { return null; }
	/**
	 * The four connection-factory properties read as null, so callers that only inspect them go
	 * on, but setting any of them throws.
	 */
	public void setConnectionDriverName(String name) { throw unsupported("ConnectionDriverName"); }
	public String getConnectionFactoryName() { return null; }
	public void setConnectionFactoryName(String name) { throw unsupported("ConnectionFactoryName"); }
	public Object getConnectionFactory() { return null; }
	public void setConnectionFactory(Object factory) { throw unsupported("ConnectionFactory"); }
	public String getConnectionFactory2Name() { return null; }
	public void setConnectionFactory2Name(String name) { throw unsupported("ConnectionFactory2Name"); }
	public Object getConnectionFactory2() { return null; }
	public void setConnectionFactory2(Object factory) { throw unsupported("ConnectionFactory2"); }
	/**
	 * From here on both getter and setter throw, so even reading these options fails.
	 */
	public PersistenceManager getPersistenceManagerProxy() { throw unsupported("getPersistenceManagerProxy"); }
	public void setMapping(String mapping) { throw unsupported("Mapping"); }
	public String getMapping() { throw unsupported("Mapping"); }
	public void setRestoreValues(boolean flag) { throw unsupported("RestoreValues"); }
	public boolean getRestoreValues() { throw unsupported("RestoreValues"); }
	public boolean getDetachAllOnCommit() { throw unsupported("DetachAllOnCommit"); }
	public void setDetachAllOnCommit(boolean flag) { throw unsupported("DetachAllOnCommit"); }
	public boolean getCopyOnAttach() { throw unsupported("CopyOnAttach"); }
	public void setCopyOnAttach(boolean flag) { throw unsupported("CopyOnAttach"); }
	public void setName(String name) { throw unsupported("Name"); }
	public String getName() { throw unsupported("Name"); }
	public void setPersistenceUnitName(String name) { throw unsupported("PersistenceUnitName"); }
	public String getPersistenceUnitName() { throw unsupported("PersistenceUnitName"); }
	public void setServerTimeZoneID(String id) { throw unsupported("ServerTimeZoneID"); }
	public String getServerTimeZoneID() { throw unsupported("ServerTimeZoneID"); }
	public void setTransactionType(String type) { throw unsupported("TransactionType"); }
	public String getTransactionType() { throw unsupported("TransactionType"); }
	public boolean getReadOnly() { throw unsupported("ReadOnly"); }
	public void setReadOnly(boolean flag) { throw unsupported("ReadOnly"); }
	public String getTransactionIsolationLevel() { throw unsupported("TransactionIsolationLevel"); }
	public void setTransactionIsolationLevel(String level) { throw unsupported("TransactionIsolationLevel"); }
	public void setDatastoreReadTimeoutMillis(Integer millis) { throw unsupported("DatastoreReadTimeoutMillis"); }
	public Integer getDatastoreReadTimeoutMillis() { throw unsupported("DatastoreReadTimeoutMillis"); }
	public void setDatastoreWriteTimeoutMillis(Integer millis) { throw unsupported("DatastoreWriteTimeoutMillis"); }
	public Integer getDatastoreWriteTimeoutMillis() { throw unsupported("DatastoreWriteTimeoutMillis"); }
	public DataStoreCache getDataStoreCache() { throw unsupported("getDataStoreCache"); }
	public void addInstanceLifecycleListener(InstanceLifecycleListener listener, Class[] classes) { throw unsupported("InstanceLifecycleListener"); }
	public void removeInstanceLifecycleListener(InstanceLifecycleListener listener) { throw unsupported("InstanceLifecycleListener"); }
	public void addFetchGroups(FetchGroup... groups) { throw unsupported("FetchGroup"); }
	public void removeFetchGroups(FetchGroup... groups) { throw unsupported("FetchGroup"); }
	public void removeAllFetchGroups() { throw unsupported("FetchGroup"); }
	public FetchGroup getFetchGroup(Class cls, String name) { throw unsupported("FetchGroup"); }
	public Set getFetchGroups() { throw unsupported("FetchGroup"); }
	public void registerMetadata(JDOMetadata metadata) { throw unsupported("JDOMetadata"); }
	public JDOMetadata newMetadata() { throw unsupported("JDOMetadata"); }
	public TypeMetadata getMetadata(String className) { throw unsupported("JDOMetadata"); }
	public Collection<Class> getManagedClasses() { throw unsupported("getManagedClasses"); }
}
