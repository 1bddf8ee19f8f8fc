package itec.pos;

import javax.jdo.PersistenceManager;

/**
 * Hears the warnings a Pos gives while it commits a transaction.
 */
public interface WarningListener {
	/**
	 * @param offender the persistent object the warning is about
	 */
	void warning(PersistenceManager pm, Object offender, String message);
}
