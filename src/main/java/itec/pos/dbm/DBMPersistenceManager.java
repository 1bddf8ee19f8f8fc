/*
 * Provides JDO persistence over the records of one DBM, while the factory holds the shared file,
 * the ids and the class table. Instances are cached in four maps: objects and ids link each
 * instance and its Long id both ways, stored keeps the bytes last read or written, and deleted
 * lists removals waiting for commit. Reads go through load, which fills the cache. makePersistent
 * and deletePersistent change the cache inside an active transaction. commit runs store, which
 * serializes the cache, compares it with stored and with the file, and writes the differences
 * under the factory's lock. A failed commit or a rollback empties the cache.
 */
package itec.pos.dbm;

import static itec.pos.PosFactory.unsupported;

import itec.pos.Pos;
import itec.pos.WarningListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.jdo.Extent;
import javax.jdo.FetchGroup;
import javax.jdo.FetchPlan;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.JDOUserException;
import javax.jdo.ObjectState;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.datastore.JDOConnection;
import javax.jdo.datastore.Sequence;
import javax.jdo.listener.InstanceLifecycleListener;
import javax.jdo.spi.PersistenceCapable;
import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * A PersistenceManager over a DBM. Objects must be Serializable; each is one record under its
 * object id, a Long: an int index into the class table (id -12, a serialized String[] of class
 * names), then the serialized object with everything it refers to. Records of 4 bytes or less
 * stand for null.
 * <p>
 * Classes are not enhanced, so changes are found at commit: each cached object is serialized
 * again and written if its bytes differ from those read. An optimistic transaction fails if a
 * record it writes or deletes was changed by another manager since it was read; any other
 * transaction overwrites it and tells the warning listeners. Rollback drops every cached instance.
 * All objects, enhanced or not, count as PersistenceCapable for extents.
 */
public class DBMPersistenceManager implements Pos {
  private final DBMPersistenceManagerFactory factory;
  /**
   * Each id maps to at most one instance, so every lookup of an id in this manager gives the same
   * object until the cache is emptied.
   */
  private final Map<Long, Object> objects = new HashMap<Long, Object>();
  /**
   * Keyed by identity, so two equal but distinct objects become two records, and equals or
   * hashCode of stored classes plays no part here.
   */
  private final Map<Object, Long> ids = new IdentityHashMap<Object, Long>();
  /** The record of each cached object as read or last written; none for new objects. */
  private final Map<Long, byte[]> stored = new HashMap<Long, byte[]>();
  /**
   * Holds only ids that have stored bytes; an object made persistent and deleted in the same
   * transaction never gets here.
   */
  private final Set<Long> deleted = new HashSet<Long>();
  /**
   * Called in store under the factory lock; listeners hear of conflicts that a non-optimistic
   * commit overwrote.
   */
  private final List<WarningListener> warningListeners = new ArrayList<WarningListener>();
  /**
   * The single transaction of this manager, reused by every begin.
   */
  private final DBMTransaction transaction = new DBMTransaction();
  private boolean closed;
  private boolean multithreaded;
  private boolean ignoreCache;
  private Object userObject;

  DBMPersistenceManager(DBMPersistenceManagerFactory factory) {
    this.factory = factory;
    // Each manager starts with the factory's defaults, taken once here.
    transaction.optimistic = factory.getOptimistic();
    multithreaded = factory.getMultithreaded();
    ignoreCache = factory.getIgnoreCache();
  }

  static ClassLoader loader() {
    // The context loader comes first, so classes of the running application resolve; this class's
    // loader is used when a thread has none.
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    return cl != null ? cl : DBMPersistenceManager.class.getClassLoader();
  }

  public DBM getDBM() {
    return factory.dbm();
  }

  /**
   * The class of a stored record, or null for a record of 4 bytes or less or a file without a
   * class table.
   */
  public Class getClass(byte[] record) {
    // The first four bytes hold the class index as a big-endian int, the layout serialize writes;
    // shorter records are null markers and have no class.
    String name = record.length <= 4 ? null : factory.className(ByteBuffer.wrap(record).getInt());
    if (name == null) return null;
    try {
      // false leaves static initializers unrun, since only the type is needed.
      return Class.forName(name, false, loader());
    } catch (ClassNotFoundException e) {
      throw new JDOFatalDataStoreException("Stored class " + name + " can't be loaded.", e);
    }
  }

  private void open() {
    if (closed) throw new JDOFatalUserException("PersistenceManager closed.");
  }

  private void activeTransaction() {
    open();
    if (!transaction.active) throw new JDOUserException("No active transaction.");
  }

  private byte[] serialize(Object o) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The class index goes first, so getClass can tell the type of a record without deserializing
    // it.
    bytes.writeBytes(ByteBuffer.allocate(4).putInt(factory.classIndex(o.getClass())).array());
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(o);
    } catch (IOException e) {
      // A NotSerializableException from any object reached, not only from o itself, ends up here
      // with o attached.
      throw new JDOUserException("Can't store " + o.getClass().getName() + ": " + e, e, o);
    }
    return bytes.toByteArray();
  }

  private static Object deserialize(byte[] record) {
    // Skips the four-byte class index.
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(record, 4, record.length - 4)) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
          // The context loader is tried before default resolution, so stored classes that only it
          // can see still load.
          return Class.forName(desc.getName(), false, loader());
        } catch (ClassNotFoundException e) {
          return super.resolveClass(desc);
        }
      }
    }) {
      return in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new JDOFatalDataStoreException("Can't read a stored object: " + e, e);
    }
  }

  /**
   * The cached instance, or one read from the record (read here when null).
   */
  private synchronized Object load(long id, byte[] record) {
    open();
    // A cached instance wins over the record, so callers see changes that are not yet committed.
    Object o = objects.get(id);
    if (o != null) return o;
    if (record == null) record = factory.read(id);
    // An id deleted in this transaction counts as gone, even though its record stays until commit.
    if (record == null || deleted.contains(id)) throw new JDOObjectNotFoundException("No object " + id + ".");
    // A record of four bytes or less comes back as null and is not cached, so each later read
    // looks at the file again.
    if (record.length <= 4) return null;
    o = deserialize(record);
    objects.put(id, o);
    ids.put(o, id);
    stored.put(id, record);
    return o;
  }

  /**
   * Empties the whole cache; instances handed out before keep their state but are no longer
   * managed, so later reads give fresh copies.
   */
  private void forget() {
    objects.clear();
    ids.clear();
    stored.clear();
    deleted.clear();
  }

  /**
   * Writes the changes, checking first that no one else changed what this writes or deletes.
   */
  private void store() {
    // Locking the factory keeps managers that share it from interleaving their checks and writes;
    // checkNoBackup is called before anything is compared or written.
    synchronized (factory) {
      factory.checkNoBackup();
      Map<Long, byte[]> writes = new TreeMap<Long, byte[]>();
      // Every cached instance is serialized again, changed or not, since without enhancement only
      // the bytes show a change, so the cost grows with the cache, not with the changes.
      for (Map.Entry<Long, Object> e : objects.entrySet()) {
        byte[] record = serialize(e.getValue());
        // New objects have no stored bytes and are always written; unchanged ones compare equal
        // and are skipped.
        if (!Arrays.equals(record, stored.get(e.getKey()))) writes.put(e.getKey(), record);
      }
      // TreeMap and TreeSet sort the ids, so checks and writes go in ascending id order.
      Set<Long> touched = new TreeSet<Long>(writes.keySet());
      touched.addAll(deleted);
      for (Long id : touched) {
        byte[] was = stored.get(id);
        // Example: id 42 was read as bytes B, and another manager then committed B2; this manager
        // changed 42 too, so was is B, the file holds B2, and they differ. New objects have no was
        // and are never checked.
        if (was != null && !Arrays.equals(was, factory.read(id))) {
          String msg = "Object " + id + " was changed by someone else since it was read.";
          // Thrown before anything is removed or written, so a failed optimistic commit leaves the
          // file as it was.
          if (transaction.optimistic) throw new JDOOptimisticVerificationException(msg, objects.get(id));
          for (WarningListener l : warningListeners) l.warning(this, objects.get(id), msg + " That change is overwritten.");
        }
      }
      // Removals go before writes, and factory.commit runs once, after both.
      for (Long id : deleted) {
        factory.remove(id);
        stored.remove(id);
      }
      deleted.clear();
      for (Map.Entry<Long, byte[]> w : writes.entrySet()) {
        factory.write(w.getKey(), w.getValue());
        stored.put(w.getKey(), w.getValue());
      }
      factory.commit();
    }
  }

  private final class DBMTransaction implements Transaction {
    boolean active;
    boolean optimistic;
    private Synchronization synchronization;

    public void begin() {
      open();
      // No nesting: a second begin before commit or rollback throws.
      if (active) throw new JDOUserException("Transaction already active.");
      active = true;
    }

    public void commit() {
      synchronized (DBMPersistenceManager.this) {
        activeTransaction();
        // beforeCompletion runs before store, so it can still change instances and have those
        // changes written.
        if (synchronization != null) synchronization.beforeCompletion();
        boolean done = false;
        try {
          store();
          done = true;
        } finally {
          // Set in finally, so the transaction ends even when store throws; the exception still
          // reaches the caller.
          active = false;
          // Only a failed commit drops the cache, since its instances may hold changes that were
          // not written; a successful commit keeps them cached with their new stored bytes.
          if (!done) forget();
          if (synchronization != null)
            synchronization.afterCompletion(done ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK);
        }
      }
    }

    public void rollback() {
      synchronized (DBMPersistenceManager.this) {
        activeTransaction();
        // Changes to cached instances are not undone in those objects, only forgotten, so the next
        // read gives the stored state.
        forget();
        active = false;
        if (synchronization != null) synchronization.afterCompletion(Status.STATUS_ROLLEDBACK);
      }
    }

    public boolean isActive() { return active; }
    public void setOptimistic(boolean flag) { optimistic = flag; }
    public boolean getOptimistic() { return optimistic; }
    /**
     * These setters and getters delegate to the factory, so they read and change the factory-wide
     * setting, not one kept by this transaction.
     */
    public void setNontransactionalRead(boolean flag) { factory.setNontransactionalRead(flag); }
    public boolean getNontransactionalRead() { return factory.getNontransactionalRead(); }
    public void setNontransactionalWrite(boolean flag) { factory.setNontransactionalWrite(flag); }
    public boolean getNontransactionalWrite() { return factory.getNontransactionalWrite(); }
    public void setRetainValues(boolean flag) { factory.setRetainValues(flag); }
    public boolean getRetainValues() { return factory.getRetainValues(); }
    public void setSynchronization(Synchronization sync) { synchronization = sync; }
    public Synchronization getSynchronization() { return synchronization; }
    public PersistenceManager getPersistenceManager() { return DBMPersistenceManager.this; }

    public boolean getRollbackOnly() { throw unsupported("RollbackOnly"); }
    public void setRollbackOnly() { throw unsupported("RollbackOnly"); }
    public void setRestoreValues(boolean flag) { throw unsupported("RestoreValues"); }
    public boolean getRestoreValues() { throw unsupported("RestoreValues"); }
    public String getIsolationLevel() { throw unsupported("IsolationLevel"); }
    public void setIsolationLevel(String level) { throw unsupported("IsolationLevel"); }
    public void setSerializeRead(Boolean flag) { throw unsupported("SerializeRead"); }
    public Boolean getSerializeRead() { throw unsupported("SerializeRead"); }
  }

  /**
   * Stored objects of the class, read as the iterator reaches them, then the new ones of this
   * transaction unless the cache is ignored.
   */
  private final class DBMExtent<E> implements Extent<E> {
    private final Class<E> candidate;
    private final boolean subclasses;

    DBMExtent(Class<E> candidate, boolean subclasses) {
      this.candidate = candidate;
      this.subclasses = subclasses;
    }

    private boolean contains(Class<?> c) {
      // Without subclasses only the exact class counts; with them, a candidate of
      // PersistenceCapable takes every class.
      return c == candidate || subclasses && (candidate == PersistenceCapable.class || candidate.isAssignableFrom(c));
    }

    public Iterator<E> iterator() {
      // The ids are fetched once, when iterator() is called.
      final long[] all = factory.ids();
      final List<Object> fresh = new ArrayList<Object>();
      synchronized (DBMPersistenceManager.this) {
        // New objects of this transaction, those without stored bytes, are gathered now under the
        // lock and come after all stored ones; ignoreCache leaves them out.
        if (!ignoreCache) for (Map.Entry<Long, Object> e : objects.entrySet())
          if (!stored.containsKey(e.getKey()) && contains(e.getValue().getClass())) fresh.add(e.getValue());
      }
      return new Iterator<E>() {
        private int i;
        private Object next;
        private boolean ready;

        public boolean hasNext() {
          // ready keeps repeated hasNext calls on the same element until next() consumes it.
          while (!ready && i < all.length) {
            long id = all[i++];
            // Ids deleted in this transaction are skipped without a read; null-marker records give
            // no class and are skipped too.
            byte[] record = deleted.contains(id) ? null : factory.read(id);
            Class<?> c = record == null ? null : DBMPersistenceManager.this.getClass(record);
            if (c != null && contains(c)) {
              // load returns the cached instance when there is one, so changed objects appear with
              // their changes.
              next = load(id, record);
              ready = true;
            }
          }
          if (!ready && !fresh.isEmpty()) {
            next = fresh.remove(0);
            ready = true;
          }
          return ready;
        }

        @SuppressWarnings("unchecked")
        public E next() {
          // next() works without a prior hasNext(); past the end it throws NoSuchElementException.
          if (!hasNext()) throw new NoSuchElementException();
          ready = false;
          return (E) next;
        }
      };
    }

    public boolean hasSubclasses() { return subclasses; }
    public Class<E> getCandidateClass() { return candidate; }
    public PersistenceManager getPersistenceManager() { return DBMPersistenceManager.this; }
    /** Iterators hold nothing open. */
    public void closeAll() { }
    public void close(Iterator<E> it) { }
    public FetchPlan getFetchPlan() { throw unsupported("FetchPlan"); }
  }

  // Pos

  public Properties getInfo() {
    return factory.info();
  }

  public File[] getAllDatabaseFiles() {
    // A DBM lives in one file.
    return new File[] { factory.getFile() };
  }

  public void beginExternalBackup() {
    factory.beginBackup();
  }

  public void endExternalBackup() {
    factory.endBackup();
  }

  /**
   * DBM takes no locks, so there are none to leave out.
   */
  public void setNoLocks() {
  }

  public void addTransactionWarningListener(WarningListener listener) {
    warningListeners.add(listener);
  }

  // PersistenceManager

  public boolean isClosed() {
    return closed;
  }

  /**
   * The shared DBM stays open for the factory's other managers.
   */
  public synchronized void close() {
    // Closing with an open transaction is refused, so pending changes are not dropped without
    // notice.
    if (transaction.active) throw new JDOUserException("Transaction still active.");
    closed = true;
    // Only this manager's cache is cleared; the shared DBM is left as it is.
    forget();
  }

  public Transaction currentTransaction() {
    open();
    return transaction;
  }

  /**
   * Drops the instance from the cache if it is unchanged.
   */
  public synchronized void evict(Object o) {
    Long id = ids.get(o);
    // Only loaded instances that are unchanged and not deleted are dropped; new or changed ones
    // stay, so commit still writes them.
    if (id != null && stored.containsKey(id) && !deleted.contains(id) && Arrays.equals(serialize(o), stored.get(id))) {
      ids.remove(o);
      objects.remove(id);
      stored.remove(id);
    }
  }

  public void evictAll(Object... os) { for (Object o : os) evict(o); }
  public void evictAll(Collection os) { evictAll(os.toArray()); }
  /**
   * The values are copied to an array first, since evict removes entries from objects while the
   * loop runs.
   */
  public synchronized void evictAll() { evictAll(objects.values().toArray()); }

  public Query newQuery() { return new DBMQuery(this); }

  public Query newQuery(Class cls) {
    // The extent includes subclasses.
    Query q = newQuery(getExtent(cls, true));
    q.setClass(cls);
    return q;
  }

  public Query newQuery(Extent extent) {
    Query q = newQuery();
    q.setCandidates(extent);
    return q;
  }

  public Query newQuery(Class cls, Collection candidates) {
    Query q = newQuery();
    q.setClass(cls);
    q.setCandidates(candidates);
    return q;
  }

  private static Query filtered(Query q, String filter) {
    q.setFilter(filter);
    return q;
  }

  public Query newQuery(Class cls, String filter) { return filtered(newQuery(cls), filter); }
  public Query newQuery(Class cls, Collection candidates, String filter) { return filtered(newQuery(cls, candidates), filter); }
  public Query newQuery(Extent extent, String filter) { return filtered(newQuery(extent), filter); }

  public <T> Extent<T> getExtent(Class<T> cls, boolean subclasses) {
    open();
    return new DBMExtent<T>(cls, subclasses);
  }

  public <T> Extent<T> getExtent(Class<T> cls) { return getExtent(cls, true); }

  public Object getObjectById(Object oid, boolean validate) {
    // validate is ignored; the id must be a Long, as getObjectId returns.
    if (!(oid instanceof Long)) throw new JDOUserException("Object ids are Longs: " + oid);
    return load((Long) oid, null);
  }

  public Object getObjectById(Object oid) { return getObjectById(oid, true); }

  public synchronized Object getObjectId(Object o) { return ids.get(o); }
  public Object getTransactionalObjectId(Object o) { return getObjectId(o); }
  /**
   * Parses the key's text as a long, so a non-numeric key throws NumberFormatException.
   */
  public Object newObjectIdInstance(Class cls, Object key) { return Long.valueOf(key.toString()); }
  public Class getObjectIdClass(Class cls) { return Long.class; }

  public synchronized <T> T makePersistent(T o) {
    activeTransaction();
    // Making a managed instance persistent again changes nothing and keeps its id.
    if (!ids.containsKey(o)) {
      if (!(o instanceof Serializable)) throw new JDOUserException("Not Serializable: " + o.getClass().getName(), o);
      // No stored entry is made, so store treats the object as new and writes it at commit.
      long id = factory.newId();
      objects.put(id, o);
      ids.put(o, id);
    }
    return o;
  }

  public <T> T[] makePersistentAll(T... os) { for (T o : os) makePersistent(o); return os; }
  public <T> Collection<T> makePersistentAll(Collection<T> os) { for (T o : os) makePersistent(o); return os; }

  public synchronized void deletePersistent(Object o) {
    activeTransaction();
    Long id = ids.remove(o);
    if (id == null) throw new JDOUserException("Not persistent: " + o, o);
    objects.remove(id);
    // An object made persistent in this transaction has no record, so it simply vanishes; a stored
    // one is removed from the file at commit.
    if (stored.containsKey(id)) deleted.add(id);
  }

  public void deletePersistentAll(Object... os) { for (Object o : os) deletePersistent(o); }
  public void deletePersistentAll(Collection os) { deletePersistentAll(os.toArray()); }

  /**
   * The instance leaves this manager; what is stored stays.
   */
  public synchronized void makeTransient(Object o) {
    Long id = ids.remove(o);
    if (id != null) {
      objects.remove(id);
      // With its stored bytes gone as well, nothing of this instance is written or checked at
      // commit.
      stored.remove(id);
    }
  }

  public void makeTransientAll(Object... os) { for (Object o : os) makeTransient(o); }
  public void makeTransientAll(Collection os) { makeTransientAll(os.toArray()); }

  /**
   * Every persistent instance already takes part in each transaction.
   */
  public synchronized void makeTransactional(Object o) {
    // Managed instances pass with no change; transient ones can't be made transactional.
    if (!ids.containsKey(o)) throw unsupported("Transactional transient instances");
  }

  public void makeTransactionalAll(Object... os) { for (Object o : os) makeTransactional(o); }
  public void makeTransactionalAll(Collection os) { makeTransactionalAll(os.toArray()); }
  public void makeNontransactional(Object o) { throw unsupported("makeNontransactional"); }
  public void makeNontransactionalAll(Object... os) { throw unsupported("makeNontransactional"); }
  public void makeNontransactionalAll(Collection os) { throw unsupported("makeNontransactional"); }

  /**
   * Instances are read whole, so there is nothing more to fetch.
   */
  public void retrieve(Object o) { }
  public void retrieveAll(Collection os) { }
  public void retrieveAll(Object... os) { }

  public void setUserObject(Object o) { userObject = o; }
  public Object getUserObject() { return userObject; }
  public PersistenceManagerFactory getPersistenceManagerFactory() { return factory; }

  /**
   * Calls are synchronized whatever the flag says.
   */
  public void setMultithreaded(boolean flag) { multithreaded = flag; }
  public boolean getMultithreaded() { return multithreaded; }
  /**
   * Read only by extent iteration, where it decides whether new objects of this transaction are
   * included.
   */
  public void setIgnoreCache(boolean flag) { ignoreCache = flag; }
  public boolean getIgnoreCache() { return ignoreCache; }

  // JDO calls DBM has no use for

  public void refresh(Object o) { throw unsupported("refresh"); }
  public void refreshAll(Object... os) { throw unsupported("refresh"); }
  public void refreshAll(Collection os) { throw unsupported("refresh"); }
  public void refreshAll() { throw unsupported("refresh"); }
  public void refreshAll(JDOException e) { throw unsupported("refresh"); }
  public void evictAll(boolean subclasses, Class cls) { throw unsupported("evictAll(boolean, Class)"); }
  public Query newQuery(Object compiled) { throw unsupported("newQuery(Object)"); }
  public Query newQuery(String query) { throw unsupported("Single-string JDOQL"); }
  public Query newQuery(String language, Object query) { throw unsupported("newQuery(String, Object)"); }
  public Query newNamedQuery(Class cls, String name) { throw unsupported("Named queries"); }
  public <T> T getObjectById(Class<T> cls, Object key) { throw unsupported("getObjectById(Class, Object)"); }
  public Collection getObjectsById(Collection oids, boolean validate) { throw unsupported("getObjectsById"); }
  public Collection getObjectsById(Collection oids) { throw unsupported("getObjectsById"); }
  public Object[] getObjectsById(Object[] oids, boolean validate) { throw unsupported("getObjectsById"); }
  public Object[] getObjectsById(boolean validate, Object... oids) { throw unsupported("getObjectsById"); }
  public Object[] getObjectsById(Object... oids) { throw unsupported("getObjectsById"); }
  public void makeTransient(Object o, boolean useFetchPlan) { throw unsupported("FetchPlan"); }
  public void makeTransientAll(Object[] os, boolean useFetchPlan) { throw unsupported("FetchPlan"); }
  public void makeTransientAll(boolean useFetchPlan, Object... os) { throw unsupported("FetchPlan"); }
  public void makeTransientAll(Collection os, boolean useFetchPlan) { throw unsupported("FetchPlan"); }
  public void retrieve(Object o, boolean useFetchPlan) { throw unsupported("FetchPlan"); }
  public void retrieveAll(Collection os, boolean useFetchPlan) { throw unsupported("FetchPlan"); }
  public void retrieveAll(Object[] os, boolean useFetchPlan) { throw unsupported("FetchPlan"); }
  public void retrieveAll(boolean useFetchPlan, Object... os) { throw unsupported("FetchPlan"); }
  public void setDatastoreReadTimeoutMillis(Integer millis) { throw unsupported("DatastoreReadTimeoutMillis"); }
  public Integer getDatastoreReadTimeoutMillis() { throw unsupported("DatastoreReadTimeoutMillis"); }
  public void setDatastoreWriteTimeoutMillis(Integer millis) { throw unsupported("DatastoreWriteTimeoutMillis"); }
  public Integer getDatastoreWriteTimeoutMillis() { throw unsupported("DatastoreWriteTimeoutMillis"); }
  public boolean getDetachAllOnCommit() { throw unsupported("DetachAllOnCommit"); }
  public void setDetachAllOnCommit(boolean flag) { throw unsupported("DetachAllOnCommit"); }
  public boolean getCopyOnAttach() { throw unsupported("CopyOnAttach"); }
  public void setCopyOnAttach(boolean flag) { throw unsupported("CopyOnAttach"); }
  public <T> T detachCopy(T o) { throw unsupported("detachCopy"); }
  public <T> Collection<T> detachCopyAll(Collection<T> os) { throw unsupported("detachCopy"); }
  public <T> T[] detachCopyAll(T... os) { throw unsupported("detachCopy"); }
  public Object putUserObject(Object key, Object value) { throw unsupported("Keyed user objects"); }
  public Object getUserObject(Object key) { throw unsupported("Keyed user objects"); }
  public Object removeUserObject(Object key) { throw unsupported("Keyed user objects"); }
  public void flush() { throw unsupported("flush"); }
  public void checkConsistency() { throw unsupported("checkConsistency"); }
  public FetchPlan getFetchPlan() { throw unsupported("FetchPlan"); }
  public <T> T newInstance(Class<T> cls) { throw unsupported("newInstance"); }
  public Sequence getSequence(String name) { throw unsupported("Sequence"); }
  public JDOConnection getDataStoreConnection() { throw unsupported("getDataStoreConnection"); }
  public void addInstanceLifecycleListener(InstanceLifecycleListener listener, Class... classes) { throw unsupported("InstanceLifecycleListener"); }
  public void removeInstanceLifecycleListener(InstanceLifecycleListener listener) { throw unsupported("InstanceLifecycleListener"); }
  public Date getServerDate() { throw unsupported("getServerDate"); }
  public Set getManagedObjects() { throw unsupported("getManagedObjects"); }
  public Set getManagedObjects(EnumSet<ObjectState> states) { throw unsupported("getManagedObjects"); }
  public Set getManagedObjects(Class... classes) { throw unsupported("getManagedObjects"); }
  public Set getManagedObjects(EnumSet<ObjectState> states, Class... classes) { throw unsupported("getManagedObjects"); }
  public FetchGroup getFetchGroup(Class cls, String name) { throw unsupported("FetchGroup"); }
  public void setProperty(String name, Object value) { throw unsupported("setProperty"); }
  public Map<String, Object> getProperties() { throw unsupported("getProperties"); }
  public Set<String> getSupportedProperties() { throw unsupported("getSupportedProperties"); }
}
