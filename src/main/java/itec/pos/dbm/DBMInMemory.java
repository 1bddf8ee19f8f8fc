/*
 * Keeps a whole DBM database in a byte buffer. The file is loaded once in the constructor and
 * written back in full on commit. Every low-level read and write the DBM base class calls goes to
 * that buffer, and the write methods set dirty so commit knows whether there is anything to save.
 */
package itec.pos.dbm;

import itec.randomaccess.BufferRandomAccess;
import itec.randomaccess.DataRandomAccess;
import itec.randomaccess.DataRandomAccessImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A DBM held wholly in memory. The file, if there is one, is read when the DBM is made and written
 * back whole by commit and close.
 */
public class DBMInMemory extends DBM {
  private final File file;
  private DataRandomAccess data;
  private boolean dirty;

  /**
   * A missing or empty file starts a new database with the given index size.
   */
  public DBMInMemory(int index, File file, boolean readonly) throws IOException {
    super(readonly);
    this.file = file;
    // A null file, a missing file and an empty file all give zero bytes, and so a new database
    // made by initNew.
    byte[] bytes = file != null && file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    data = new DataRandomAccessImpl(new BufferRandomAccess(bytes));
    if (bytes.length > 0) initExisting();
    else initNew(index);
  }

  /**
   * Rebuilds into a new buffer, which then replaces this one.
   */
  public synchronized void reorgIndexSize(int size) throws IOException {
    if (isReadOnly()) throw new IOException("readonly DBM");
    DBMRandomAccess n = new DBMRandomAccess(size, new BufferRandomAccess(new byte[0]));
    // reorgInto fills the new structure; after it is closed, its buffer replaces data and
    // initExisting reads it as an existing database.
    reorgInto(n);
    n.close();
    data = (DataRandomAccess) n.getRandomAccess();
    initExisting();
  }

  public synchronized void commit() throws IOException {
    if (dirty && file != null && !isReadOnly()) {
      // FileOutputStream truncates the file before export writes the whole database. Nothing is
      // written when no write has happened, when there is no file or when the DBM is read-only.
      try (OutputStream out = new FileOutputStream(file)) {
        export(out);
      }
    }
  }

  public synchronized void close() throws IOException {
    super.close();
    commit();
  }

  public String getDescription() {
    return "DBMInMemory:" + file;
  }

  protected int getLength() throws IOException { return (int) data.size(); }

  protected int getPosition() { return (int) data.getPosition(); }

  boolean isDirty() { return dirty; }

  void seek(int i) { data.setPosition(i); }

  protected int readFully(byte[] buf, int offset, int length) throws IOException {
    // Reads only the bytes that are left and returns how many were read: with size 100 and
    // position 90, a request for 20 gives 10.
    length = (int) Math.min(length, data.size() - data.getPosition());
    if (length > 0) data.readFully(buf, offset, length);
    return length;
  }

  protected int readInt() throws IOException { return data.readInt(); }

  protected long readLong() throws IOException { return data.readLong(); }

  protected void write(byte[] buf, int offset, int length) throws IOException { data.write(buf, offset, length); dirty = true; }

  protected void writeInt(int v) throws IOException { data.writeInt(v); dirty = true; }

  protected void writeLong(long v) throws IOException { data.writeLong(v); dirty = true; }
}
