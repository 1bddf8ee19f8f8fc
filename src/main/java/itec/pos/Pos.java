/*
 * Extends the JDO PersistenceManager with maintenance calls for the database behind it: reporting
 * facts, listing its files, holding them steady for an external backup, reading without locks and
 * reporting warnings raised during commit. beginExternalBackup and endExternalBackup are called as
 * a pair.
 */
package itec.pos;

import java.io.File;
import java.util.Properties;

import javax.jdo.PersistenceManager;

/**
 * A PersistenceManager with the maintenance calls of the object database behind it.
 */
public interface Pos extends PersistenceManager {
	/**
	 * Facts about the database (location, format, counts), one per key.
	 */
	Properties getInfo();

	/**
	 * The files that hold the database, for a backup.
	 */
	File[] getAllDatabaseFiles();

	/**
	 * Brings the database files to a consistent state on disk and keeps them so, refusing commits,
	 * until endExternalBackup.
	 */
	void beginExternalBackup();

	void endExternalBackup();

	/**
	 * Lets this manager read without taking locks.
	 */
	void setNoLocks();

	void addTransactionWarningListener(WarningListener listener);
}
