/*
 * Unchecked exception made from either a message or a wrapped cause, both handed straight to
 * RuntimeException.
 */
package itec.pos.dbm;

/**
 * Unchecked failure of a DBM database, such as a corrupt file or an I/O error met where no
 * IOException may be thrown.
 */
public class DBMRuntimeException extends RuntimeException {
  public DBMRuntimeException(String message) {
    super(message);
  }

  public DBMRuntimeException(Throwable cause) {
    super(cause);
  }
}
