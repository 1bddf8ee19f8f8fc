/*
 * Lazily made singleton that opens the "denim" JPA unit on an H2 database, in memory or in a file,
 * and hands each thread its own entity manager. The constructor chooses the URL from system
 * properties, and, when the database file is missing or memory is used, asks JPA to build the
 * tables and run the reference script. getEntityManager must be called through getInstance, and
 * each thread then keeps its manager for reuse.
 */
package itec.denim;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.log4j.Logger;

/**
 * The program's store of engine definitions: an embedded H2 database reached through JPA.
 * <p>
 * The database is the file named by the system property {@value #FILE_PROPERTY} (without H2's
 * ".mv.db"), by default "denim/engines" in the folder the system property "store" names, or else in
 * ".blue" in the user's home. When the system property {@value #MEMORY_PROPERTY} is "true" it is
 * kept in memory instead. A database that does not exist yet is created and filled with the
 * reference data shipped in {@value #REFERENCE_DATA}; to load that again, delete the file.
 * </p>
 */
public final class DataAccess {

	private static final Logger log = Logger.getLogger(DataAccess.class);

	public static final String FILE_PROPERTY = "denim.file";

	public static final String MEMORY_PROPERTY = "denim.memory";

	/** The SQL script that fills a new database. */
	public static final String REFERENCE_DATA = "itec/denim/engines.sql";

	private static DataAccess instance;

	public static synchronized DataAccess getInstance() {
		if (instance == null) {
			instance = new DataAccess();
		}
		return instance;
	}

	private final EntityManagerFactory factory;

	/** An entity manager serves one thread at a time, so each thread gets its own. */
	private final ThreadLocal<EntityManager> entityManagers = new ThreadLocal<EntityManager>();

	private DataAccess() {
		Map<String, String> settings = new HashMap<String, String>();
		File file = null;
		// Boolean.getBoolean is true only when the property's text is "true", in any case.
		if (Boolean.getBoolean(MEMORY_PROPERTY)) {
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive until the JVM ends, even while
			// no connection is open.
			settings.put("javax.persistence.jdbc.url", "jdbc:h2:mem:denim;DB_CLOSE_DELAY=-1");
		} else {
			file = getFile();
			settings.put("javax.persistence.jdbc.url", "jdbc:h2:file:" + file.getAbsolutePath());
		}
		// H2 adds ".mv.db" to the name in the URL, so this is the file that really holds the data.
		File dataFile = file == null ? null : new File(file.getPath() + ".mv.db");
		// An in-memory database is always new, so it is always created.
		boolean create = dataFile == null || !dataFile.exists();
		if (create) {
			// The tables are built from the entity mappings, then the script fills them.
			settings.put("javax.persistence.schema-generation.database.action", "drop-and-create");
			settings.put("javax.persistence.sql-load-script-source", REFERENCE_DATA);
			log.info("Creating the engine database " + (file == null ? "in memory" : file));
		}
		try {
			// The settings given here override the matching properties of the "denim" unit.
			factory = Persistence.createEntityManagerFactory("denim", settings);
		} catch (RuntimeException e) {
			// A half-made database would be taken as a whole one next time.
			if (create && dataFile != null && dataFile.exists() && !dataFile.delete()) {
				log.warn("Unable to delete " + dataFile);
			}
			throw e;
		}
	}

	private static File getFile() {
		String path = System.getProperty(FILE_PROPERTY);
		if (path != null) {
			return new File(path);
		}
		String store = System.getProperty("store");
		// With store set to /data the base name is /data/denim/engines, and the data file is
		// /data/denim/engines.mv.db.
		File base = store == null ? new File(System.getProperty("user.home"), ".blue") : new File(store);
		return new File(new File(base, "denim"), "engines");
	}

	/**
	 * @return the calling thread's entity manager, open as long as the program runs
	 */
	public EntityManager getEntityManager() {
		EntityManager entityManager = entityManagers.get();
		if (entityManager == null) {
			// The manager is made on a thread's first call and is not closed in this class.
			entityManager = factory.createEntityManager();
			entityManagers.set(entityManager);
		}
		return entityManager;
	}
}
