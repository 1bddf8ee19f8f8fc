/*
 * Opens one DBM lazily and serves every DBMPersistenceManager through synchronized read, write,
 * remove, ids and newId calls on it. Stored objects name their class by an index into a table of
 * class names kept under the CLASSES id. commit closes the DBM, and the next dbm() call opens it
 * again. A counter of running external backups blocks commits and reorganizing. The maintenance
 * methods (update, versionAll, garbageCollection, reorganize, reindex) report through status
 * listeners.
 */
package itec.pos.dbm;

import itec.pos.PosFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManager;

/**
 * Makes DBMPersistenceManagers for a "dbm:&lt;file&gt;[;options]" URL. All of them share one DBM,
 * opened on first use; every write to it ends with closing the DBM, which stores its checksums, so
 * the file is whole between transactions. A ConnectionPassword becomes the DBM's password option.
 */
public class DBMPersistenceManagerFactory extends PosFactory {
  /**
   * Id of the serialized String[] of the stored classes' names.
   */
  static final long CLASSES = -12;

  private final boolean create;
  /**
   * Null before first use and after each commit or close; dbm() opens it again on demand.
   */
  private transient DBM dbm;
  private transient List<String> classNames;
  /**
   * Zero means not yet computed. Once set, it only counts up for the life of this factory.
   */
  private transient long nextId;
  /**
   * Count of beginBackup calls not yet matched by endBackup.
   */
  private transient int backups;
  private boolean closed;

  /**
   * For an existing database.
   */
  public DBMPersistenceManagerFactory(String url) {
    this(urlProperties(url), false);
  }

  /**
   * @param create whether a missing file starts a new database
   */
  public DBMPersistenceManagerFactory(Properties properties, boolean create) {
    super(properties);
    this.create = create;
  }

  private interface IO<T> {
    T run() throws IOException;
  }

  private <T> T io(IO<T> call) {
    try {
      return call.run();
    } catch (IOException e) {
      throw new JDODataStoreException("DBM failed on " + getFile() + ": " + e.getMessage(), e);
    }
  }

  private String location() {
    String location = getConnectionURL().substring("dbm:".length());
    String password = getConnectionPassword();
    // The password is appended only when the URL names none. For example, "dbm:data.db;cache=10"
    // with password "pw" gives "data.db;cache=10;password=pw".
    return password == null || location.contains(";password=") ? location : location + ";password=" + password;
  }

  public File getFile() {
    // The file is the text before the first ';' of the location, so options never reach the path.
    return new File(location().split(";")[0]);
  }

  synchronized DBM dbm() {
    if (closed) throw new JDOFatalUserException("Closed: " + getConnectionURL());
    if (dbm == null) {
      // The existence check runs only when opening, so with create false a missing file fails here
      // before DBM.createDBM could make it.
      if (!create && !getFile().exists()) throw new JDOFatalUserException("No DBM database at " + getFile());
      dbm = io(() -> DBM.createDBM(location()));
    }
    return dbm;
  }

  synchronized byte[] read(long id) {
    return io(() -> dbm().get(id));
  }

  synchronized void write(long id, byte[] record) {
    io(() -> { dbm().put(id, record); return null; });
  }

  synchronized void remove(long id) {
    io(() -> { dbm().remove(id); return null; });
  }

  synchronized long[] ids() {
    return dbm().getIds();
  }

  /**
   * Ids count on from the highest stored one.
   */
  synchronized long newId() {
    if (nextId == 0) {
      long[] ids = ids();
      // The last of ids() is taken as the highest. For example, {-12, 3, 7} gives 8, while an
      // empty database starts at 1.
      nextId = ids.length == 0 ? 1 : ids[ids.length - 1] + 1;
    }
    return nextId++;
  }

  /**
   * Not synchronized itself, so it is called only from synchronized methods. The cache outlives
   * commits, because commit clears dbm but not classNames.
   */
  private List<String> classNames() {
    if (classNames == null) {
      byte[] table = read(CLASSES);
      classNames = new ArrayList<String>();
      if (table != null) io(() -> {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(table))) {
          // Returns addAll's boolean only because IO needs a result.
          return classNames.addAll(Arrays.asList((String[]) in.readObject()));
        } catch (ClassNotFoundException e) {
          // Wrapped so that io reports a class missing from the table as a JDODataStoreException.
          throw new IOException(e);
        }
      });
    }
    return classNames;
  }

  /**
   * The class's index in the class table, which gains the class if it lacks it.
   */
  synchronized int classIndex(Class<?> c) {
    List<String> names = classNames();
    // New names are appended, so indexes already written into records never shift.
    if (!names.contains(c.getName())) {
      names.add(c.getName());
      ByteArrayOutputStream table = new ByteArrayOutputStream();
      io(() -> {
        try (ObjectOutputStream out = new ObjectOutputStream(table)) {
          out.writeObject(names.toArray(new String[names.size()]));
        }
        return null;
      });
      // The whole table is written again under CLASSES each time a class is added.
      write(CLASSES, table.toByteArray());
    }
    return names.indexOf(c.getName());
  }

  /**
   * Null when there is no class table: then the file was not written by a DBMPersistenceManager
   * and holds no objects.
   */
  synchronized String className(int index) {
    List<String> names = classNames();
    // An empty table gives null for any index, before the range check.
    if (names.isEmpty()) return null;
    if (index < 0 || index >= names.size())
      throw new JDODataStoreException("No class " + index + " in the class table of " + getFile());
    return names.get(index);
  }

  synchronized void checkNoBackup() {
    if (backups > 0) throw new JDODataStoreException("An external backup of " + getFile() + " is running.");
  }

  /**
   * Stores the checksums; the DBM opens again on its next use.
   */
  synchronized void commit() {
    // No commit while a backup runs, because closing the DBM rewrites the file.
    checkNoBackup();
    io(() -> { dbm().close(); return null; });
    // Cleared so that the next dbm() reopens the file.
    dbm = null;
  }

  synchronized void beginBackup() {
    // Commits first so the file is whole when the backup starts; each beginBackup needs its own
    // endBackup.
    commit();
    backups++;
  }

  synchronized void endBackup() {
    // The guard keeps an unmatched endBackup from driving the count negative.
    if (backups > 0) backups--;
  }

  synchronized Properties info() {
    // Opened first so that a closed factory or a missing file fails before any property is
    // gathered.
    DBM d = dbm();
    Properties p = new Properties();
    p.setProperty("url", getConnectionURL());
    p.setProperty("file", getFile().getAbsolutePath());
    p.setProperty("file.length", String.valueOf(getFile().length()));
    p.setProperty("dbm.version", String.valueOf(d.getVersion()));
    p.setProperty("records", String.valueOf(d.getCount()));
    p.setProperty("objects", String.valueOf(ids().length));
    p.setProperty("object.sum", String.valueOf(d.getObjectSum()));
    p.setProperty("classes", String.join(", ", classNames()));
    return p;
  }

  public PersistenceManager getPersistenceManager() {
    // Called for its checks only: a closed factory or a missing file fails here rather than inside
    // the new manager.
    dbm();
    return new DBMPersistenceManager(this);
  }

  public synchronized void close() {
    if (dbm != null) io(() -> { dbm.close(); return null; });
    dbm = null;
    // After this, dbm() throws, and so does every read, write and getPersistenceManager.
    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }

  /**
   * Stored objects carry their classes' serialized form, so there is no schema to change: this
   * checks that every class in the class table can be loaded and warns of those that can't.
   */
  public synchronized void update() {
    List<String> names = classNames();
    status(l -> l.starting(this, "Checking the classes of " + getFile(), 0, names.size()));
    for (int i = 0; i < names.size(); i++) {
      String name = names.get(i);
      try {
        // With false, the class is loaded without running its static initializers.
        Class.forName(name, false, DBMPersistenceManager.loader());
      } catch (ClassNotFoundException e) {
        status(l -> l.warning(this, "Class " + name + " is missing, so its objects can't be read."));
      }
    }
    status(l -> l.done(this, "Checked " + names.size() + " classes."));
  }

  /**
   * Reads every object and commits: commit writes each one whose serialized form changed.
   */
  public void versionAll() {
    PersistenceManager pm = getPersistenceManager();
    try {
      pm.currentTransaction().begin();
      int n = 0;
      for (Object o : pm.getExtent(Object.class, true)) {
        // Copied because the lambda needs an effectively final value.
        final int step = n++;
        status(l -> l.progress(this, "Read " + o, step));
      }
      pm.currentTransaction().commit();
      final int count = n;
      status(l -> l.done(this, "Versioned " + count + " objects."));
    } finally {
      // Commit leaves the transaction inactive, so this rolls back only when reading or committing
      // threw.
      if (pm.currentTransaction().isActive()) pm.currentTransaction().rollback();
      pm.close();
    }
  }

  /**
   * Copies the live records into a new file, which drops the space of overwritten and removed
   * ones, with an index of twice as many slots as records.
   */
  public void garbageCollection() {
    reorg(2.0, "Collecting garbage in ");
  }

  /**
   * As garbageCollection, with one index slot per record.
   */
  public void reorganize() {
    reorg(1.0, "Reorganizing ");
  }

  /**
   * The hash index is DBM's only index; it is rebuilt by reorganizing.
   */
  public void reindex() {
    reorganize();
  }

  private synchronized void reorg(double factor, String what) {
    checkNoBackup();
    String msg = what + getFile();
    // The record count serves as the total for the progress listeners.
    status(l -> l.starting(this, msg, 0, dbm().getCount()));
    // The factor sets index slots per record; closing afterwards stores the checksums.
    io(() -> { dbm().reorg(factor); dbm().close(); return null; });
    status(l -> l.done(this, msg + " done: " + getFile().length() + " bytes."));
  }
}
