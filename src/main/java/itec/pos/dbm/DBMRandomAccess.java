/*
 * Implements DBM storage over a RandomAccess, wrapping it in a DataRandomAccess when needed so the
 * base class can read and write ints, longs and byte ranges at positions set through seek. A store
 * with data is loaded as existing, and an empty one is initialised with the given index size.
 * Writes set the dirty flag; commit does nothing. reorgIndexSize rebuilds the contents into a
 * temporary file with a new index size, deletes the original, renames the temporary file into its
 * place and reloads it.
 */
package itec.pos.dbm;

import itec.randomaccess.DataRandomAccess;
import itec.randomaccess.DataRandomAccessImpl;
import itec.randomaccess.FileRandomAccess;
import itec.randomaccess.RandomAccess;

import java.io.File;
import java.io.IOException;

public final class DBMRandomAccess extends DBM
  {
    private DataRandomAccess randomAccess;

    private boolean dirty;

    public synchronized void close() throws IOException {
      super.close();
      randomAccess.close();
    }

    public DBMRandomAccess(RandomAccess ra) throws IOException
      { this(0, ra); }

    public DBMRandomAccess(int index, RandomAccess ra) throws IOException
      {
        // The read-only flag comes from the underlying store, so writes are refused for read-only
        // stores.
        super(ra.isReadOnly());
        randomAccess =
          ra instanceof DataRandomAccess ? (DataRandomAccess)ra : new DataRandomAccessImpl(ra);
        // On any failure the store is closed, then the same throwable is rethrown; only checked
        // exceptions other than IOException are wrapped in DBMRuntimeException.
        try {
          if (ra.size() > 0) initExisting();
          else initNew(index);
        } catch (Throwable t) {
          try { close();} catch (Throwable t2) { }
          if (t instanceof IOException) throw (IOException)t;
          if (t instanceof RuntimeException) throw (RuntimeException)t;
          if (t instanceof Error) throw (Error)t;
          throw new DBMRuntimeException(t);
        }
      }

    ////////////////////////////////////////////////////////////////////////
    //
    // Methods below implement/override methods from DBM
    //
    ////////////////////////////////////////////////////////////////////////

    public void commit() throws IOException 
      { }

    public String getDescription() { return "DBMRandomAccess:" +
                                             randomAccess.getDescription(); }

    /**
     * Length and position are narrowed to int, because the base class addresses the store with int
     * offsets.
     */
    protected int getLength() throws IOException { return (int) randomAccess.size(); }

    protected int getPosition() throws IOException {
      return (int) randomAccess.getPosition();
    }

    boolean isDirty() { return dirty; }

    /**
     * Clamps the request to the bytes left after the current position. For example, with size 100
     * and position 90, a request for 20 reads 10 and returns 10; at the end it reads nothing.
     */
    protected int readFully(byte[] buf, int offset, int length)
      throws IOException
      { length = (int) Math.min(length, randomAccess.size() - randomAccess.getPosition());
        if (length > 0) randomAccess.readFully(buf, offset, length);
        return length; }

    protected int readInt() throws IOException { return randomAccess.readInt(); }

    protected long readLong() throws IOException { return randomAccess.readLong(); }

    public synchronized void reorgIndexSize(int size) throws IOException {
      // Rebuild into a temporary file, then replace the original file with it.
      if (isReadOnly()) throw new IOException("readonly DBM");
      // Pending writes are flushed before the clone is made, so the rebuild sees all data.
      randomAccess.flush();
      // The clone is redirected to the temporary file, so the new DBM writes there while this one
      // still reads the original via reorgInto.
      RandomAccess clone = ((RandomAccess)randomAccess).clone();
      RandomAccess base = clone.getBase();
      if (!(base instanceof FileRandomAccess))
      throw new Error("May not reorg unless based on a file.");
      FileRandomAccess fra = (FileRandomAccess)base;
      File temp = File.createTempFile("DBM-", "-reog");
      fra.setFile(temp);
      DBM n = new DBMRandomAccess(size, clone);
      try{ reorgInto(n); }
      finally { n.close();}
      // The original file is detached from its handle before deleting it.
      FileRandomAccess fileRandomAccess = (FileRandomAccess)(randomAccess.getBase());
      File fileName = fileRandomAccess.getFile();
      fileRandomAccess.setFile(null);
      // Deletion is retried once after a two-second pause before failing.
      if (!fileName.delete()) {
        // Retry the deletion once after a short delay
        try { Thread.sleep(2000);} catch (InterruptedException e) { }
        if (!fileName.delete()) throw new IOException("Failed to delete:" + fileName);
      }
      if (!temp.renameTo(fileName))
        throw new IOException("Failed to rename, " + temp + " to " + fileName);
      // A fresh clone is pointed at the renamed file, and initExisting reloads the rebuilt store.
      randomAccess = (DataRandomAccess) ((RandomAccess)randomAccess).clone();
      ((FileRandomAccess)randomAccess.getBase()).setFile(fileName);
      initExisting();
    }
    
    void seek(int l) throws IOException { randomAccess.setPosition(l); }

    /**
     * Every write method sets dirty, which isDirty reports.
     */
    protected void write(byte[] buf, int offset, int l) throws IOException 
      { randomAccess.write(buf, offset, l); dirty = true; }

    protected void writeInt(int l) throws IOException
      { randomAccess.writeInt(l); dirty = true; }

    protected void writeLong(long l) throws IOException
      { randomAccess.writeLong(l); dirty = true; }

    ////////////////////////////////////////////////////////////////////////
    //
    // Added accessor methods
    //
    ////////////////////////////////////////////////////////////////////////
  public RandomAccess getRandomAccess() { return randomAccess; }

  public String toString() { return "DBM:" + randomAccess.getDescription(); }

  }
