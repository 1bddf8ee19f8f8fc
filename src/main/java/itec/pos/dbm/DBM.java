/*
 * Stores byte arrays under long ids in one random-access byte store, using a hash index of int
 * slots whose chains of bucket entries are kept in the same store. New data and entries are always
 * appended at the end, and old bytes are only unlinked. The factory methods parse a
 * semicolon-separated uri and stack encryption, gzip, caching and read-only wrappers before
 * handing the store to DBMRandomAccess. Subclasses supply seek, read and write primitives that all
 * act at one shared position. initNew or initExisting must run before use, and close writes the
 * count, the object checksum and the file checksum back.
 */
package itec.pos.dbm;

import itec.randomaccess.BufferRandomAccess;
import itec.randomaccess.CachedRandomAccess;
import itec.randomaccess.EncryptedRandomAccess;
import itec.randomaccess.FileRandomAccess;
import itec.randomaccess.GZIPRandomAccess;
import itec.randomaccess.RandomAccess;
import itec.randomaccess.ReadOnlyRandomAccess;
import itec.util.LongList;
import itec.util.MapK;
import itec.util.WrapK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.Adler32;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every public operation that moves the shared seek position is synchronized on the instance,
 * because a read or write always acts wherever the last seek left it.
 */
public abstract class DBM {
  private static final Log logger = LogFactory.getLog(DBM.class);
  /**
   * Reserved id under which the entry count is stored as a 4-byte int; negative ids are skipped by
   * iterator() and by the object checksum.
   */
  final static int COUNT = -1;
  /**
   * Reserved id holding the XOR of the per-entry Adler32 values; close writes it and initExisting
   * reads it back for version 2 and later.
   */
  final static int OBJ_CHSUM = -4;
  /**
   * Written negated as the first header int, so initExisting can tell it from version 0 files,
   * whose first int is a positive index size.
   */
  private static final int DBM_VERSION = 2;

  /**
   * Persistent map from long ids to byte arrays.  The header holds the version, the index size and a file checksum,
   * followed by a hash index whose slots point to chains of bucket entries.  Each bucket entry is the 8 byte id,
   * the 4 byte offset of the stored byte array (0 for none) and the 4 byte offset of the next entry (0 at the end).
   */
  private static final int FILE_SUM_OFFSET = 8;
  /**
   * 16 = 4-byte version + 4-byte index size + 8-byte file sum; version 1 files have no file sum
   * and start their index at INDEX_OFFSET/2 = 8.
   */
  private static final int INDEX_OFFSET = FILE_SUM_OFFSET + 8;

  public static DBM createDBM(String uri) throws IOException {
    return createDBM(uri, null);
  }

  /**
   * The first segment is the file path and later segments are flags, e.g.
   * "db.dat;readonly;pages=128" opens read-only with a 128-page cache. "inmemory" ignores every
   * other flag, and a BUFFER entry in properties backs the store with that byte array instead of
   * the file.
   */
  public static DBM createDBM(String uri, Properties properties) throws IOException {
    List<String> n = Arrays.asList(uri.split(";"));
    File file = new File(n.get(0));
    DBM dbm;
    if (n.contains("inmemory")) {
      dbm = new DBMInMemory(1024, file, false);
    } else {
      return createDBM(properties != null && properties.containsKey(BUFFER) ? 
        new BufferRandomAccess((byte[])properties.get(BUFFER)) : new FileRandomAccess(file),
          n.contains("readonly"),
          DBM.findParam(n, "password"),
          n.contains("compressed"),
          DBM.findIntParam(n, "pages", 4096),
          DBM.findIntParam(n, "pageSize", 4096));
    }
    return dbm;
  }
  /**
   * Returns the text after the first segment starting with "param=", or null if none matches; the
   * path segment is scanned too.
   */
  private static String findParam(Collection<String> collection, String param) {
    param = param + "=";
    for (String s : collection) {
      if (s.startsWith(param)) {
        return s.substring(param.length());
      }
    }
    return null;
  }
  private static int findIntParam(List<String> n, String string, int def) {
    String v = DBM.findParam(n, string);
    // A non-numeric value makes Integer.parseInt throw NumberFormatException, which propagates to
    // the caller.
    return v == null ? def : Integer.parseInt(v);
  }

  /**
   * Tries up to four combinations: as given, without password, with compression flipped, and both.
   * Only the first failure is kept as the cause of the final Error. A file written uncompressed
   * but opened with "compressed" therefore opens on the third attempt.
   */
  public static DBM createDBM(RandomAccess ra, boolean readonly, String password, boolean compressed,
      int pages, int pageSize) throws IOException {
    try {
      return createDBMHelper(ra, readonly, password, compressed, pages, pageSize);
    } catch (Throwable t) {
      Throwable error = t;
      if (password != null) {
        try {
          return createDBMHelper(ra, readonly, null, compressed, pages, pageSize);
        } catch (Throwable t2) {}
      }
      try {
        return createDBMHelper(ra, readonly, password, !compressed, pages, pageSize);
      } catch (Throwable t2) {
        if (password != null) {
          try {
            return createDBMHelper(ra, readonly, null, !compressed, pages, pageSize);
          } catch (Throwable t3) {}
        }
        throw new Error("Failed to open DBM database:" + ra.getDescription(), error);
      }
    }
  }

  /**
   * Wrapper order: encryption directly over the raw store, gzip above it, then the cache, then
   * read-only outermost. The cache is skipped when a password is given, because
   * EncryptedRandomAccess receives pages and pageSize itself.
   */
  private static DBM createDBMHelper(RandomAccess ra, boolean readonly, String password, boolean compressed,
      int pages, int pageSize) throws IOException {
    if (password != null) {
      final String ALGO = "AES/CBC/NoPadding"; 
      try {
        // The AES key is the first 16 bytes of the SHA-256 of the password in the platform default
        // charset. If cipher setup fails, the warning is logged and the store is used without
        // decryption.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes());
        Key key = new SecretKeySpec(digest, 0, 16, ALGO.split("/")[0]);
        ra = new EncryptedRandomAccess(ra, key, Cipher.getInstance(ALGO), pages, pageSize);
      } catch (NoSuchAlgorithmException e) {
        logger.warn("Failed to insert decryption layer.", e);
      } catch (NoSuchPaddingException e) {
        logger.warn("Failed to insert decryption layer.", e);
      } catch (GeneralSecurityException e) {
        logger.warn("Failed to insert decryption layer.", e);
      }
    }
    if (compressed) {
      ra = new GZIPRandomAccess(ra);
    }
    if (pages > 0 && password == null) {
      ra = new CachedRandomAccess(ra, pages, pageSize);
    }
    if (readonly && !ra.isReadOnly()) {
      ra = new ReadOnlyRandomAccess(ra);
    }
    return new DBMRandomAccess(ra);
  }
 

  protected DBM(boolean ro) {
    readonly = ro;
  }

  /**
   * Initializes a new, empty database.
   */
  protected synchronized void initNew(int size) throws IOException {
    // setIndexSize clamps the size first, so the value written at the next steps is the clamped
    // one.
    version = DBM_VERSION;
    indexStartOffset = INDEX_OFFSET;
    setIndexSize(size);
    seek(0);
    writeInt(-version);
    writeInt(indexSize);
    // Placeholder for the file checksum; close fills it in once the contents are final.
    writeLong(0);
    final byte[] buf = new byte[4096];
    Arrays.fill(buf, 0, buf.length, (byte)0);
    // Zero-fills indexSize*4 bytes of empty slots in chunks of at most 4096, e.g. 1024 slots take
    // exactly one 4096-byte chunk.
    int len;for (int i=0; i<indexSize * 4; i+=len) {
      len = Math.min(buf.length, indexSize * 4 - i);
      write(buf, 0, len);
    }
    writeInt(0);
    writeInt(0);
    count = 0;
    // Creates the COUNT record that initExisting later requires. Because put counts each new id,
    // count is 1 after this call: the reserved entry counts itself.
    putInt(COUNT, 0);
    if (logger.isDebugEnabled()) logger.debug("New: Version " + version + " start " + indexStartOffset 
        + " size " + indexSize + " end " + indexEndOffset + " count " + count );
  }

  /**
   * Initializes from an existing database, verifying the file checksum for version 2 and later.
   */
  protected synchronized void initExisting() throws IOException {
    seek(0);
    int first = readInt();
    // A positive first int marks the version 0 layout: the index starts right after it, at offset
    // 4, and that int is the index size.
    if (first>0) {  // to support older dbm formats
      version = 0;
      indexStartOffset = 4;
      setIndexSize(first);
    } else {
      version = -first;
      if (version > DBM_VERSION) throw new Error("DBM version " + version + " database is not supported.");
      // Only version 2 and later carry a file sum. It is checked before anything else is read, and
      // then the position returns to offset 4 to read the index size.
      if (version > 1) {
        indexStartOffset = INDEX_OFFSET;
        seek(FILE_SUM_OFFSET);
        long expectedFileSum = readLong(); 
        long fileSum = getFileSum();
        if (expectedFileSum != fileSum) throw new DBMRuntimeException("File checksum failed.  Expected:" + expectedFileSum + " Calculated:" + fileSum + "\n    for " + this);
        seek(4);
      } else {
        indexStartOffset = INDEX_OFFSET/2;
      }
      setIndexSize(readInt());
    }
    objectSum = version >= 2 ? getLong(OBJ_CHSUM) : 0;
    // getInt throws IOException when the COUNT record is missing or not 4 bytes long, so a header
    // without it fails to open.
    count = getInt(COUNT);
    logger.info("Existing: Version:" + version + " start:" + indexStartOffset + " size:" + indexSize + " end:" + indexEndOffset + " count:" + count + " obj:" + objectSum);
  }

  // ============================================ WORKING VARS ==================
  private int indexSize = -1;
  private int indexStartOffset = INDEX_OFFSET;
  private int indexEndOffset = 0;
  private int count = 0;
  protected int version=0;

  /**
   * Sizes below 1024 are raised to 1024. For example, 10 becomes 1024 and gives indexEndOffset =
   * 16 + 4096 = 4112 for version 2.
   */
  private void setIndexSize(int indexSize) {
    indexSize = Math.max(1024, indexSize);
    this.indexSize = indexSize;
    indexEndOffset = indexStartOffset +  indexSize*4;
  }
  /**
   * Uses the absolute value of the low 32 bits of the id modulo the slot count, e.g. id 5 with
   * 1024 slots gives 5*4 + 16 = 36; ids 1 and -1 share a slot.
   */
  private int getIndexOffset(long id) {
    return Math.abs((int)id) % indexSize * 4 + indexStartOffset;
  }

  public int getVersion() {
    return version;
  }
  
  // ======================================= METHODS ================================
  protected synchronized int getOffset(long id) throws IOException {
    seek(getIndexOffset(id));
    int bucket = readInt();
    if (bucket == 0) return 0; // empty index slot
    seek(bucket);
    while (readLong() != id) {
      // Skips the data offset so the following read lands on the next-entry link.
      readInt();
      bucket =  readInt(); 
      if (bucket == 0) return 0; // entry not found
      seek(bucket);
    }
    return readInt(); // found object offset
  }

  /**
   * Bytes are buffered until close() and only then stored under the id. Inside, buf and count are
   * the ByteArrayOutputStream's own fields, not DBM.count.
   */
  public DataOutputStream getDataOutputStream(final long putStreamId) {
    return new DataOutputStream(new ByteArrayOutputStream() {
      @Override
      public void close() throws IOException {
        DBM.this.put(putStreamId, buf, 0, count);
      }
    });
  }

  /**
   * Null data is stored as length 0, which leaves a data offset of 0, so get returns null for that
   * id afterwards.
   */
  public void put(long id, byte[] data) throws IOException {
    this.put(id, data, 0, (data == null)?0:data.length);
  }
  /**
   * Keeps put calls made while the index is being rebuilt from starting another rebuild.
   */
  private boolean growing = false;

  public synchronized void put(long id, byte[] data, int os, int length) throws IOException {
    if (logger.isDebugEnabled()) logger.debug("put(" + id + ") length=" + length + " db count=" + count + " while indexSize/8=" + indexSize); 
    // This first call XORs out the checksum of the old value, which is still readable, and the
    // call at the end XORs in the new one. For a new id getAdler32 returns 0, so nothing changes
    // here.
    updateObjectSum(id);
    // Grows once count exceeds twice the slot count. For example, 1024 slots and count 2049
    // trigger reorg(2), which asks for 1 + 2*2049 = 4099 slots.
    if (count > indexSize * 2 && !growing) { // auto grow index
      if (logger.isDebugEnabled()) logger.debug("Growing index count=" + count + " while indexSize/8=" + indexSize); 
      growing = true;
      try {
        reorg(2);
      } finally {
        growing = false;
      }
    }
    final int offset;
    if (length == 0) {
      offset = 0;
    } else {
      // The data is appended as a length-prefixed record; an earlier record for the same id stays
      // in the file, only unlinked.
      offset = getLength();
      seek(offset);
      writeInt(length);
      write(data, os, length);
    }
    // last holds the file position of the link to patch: first the index slot, then the next-entry
    // field of each entry passed over.
    int o = getIndexOffset(id), last = o;
    seek(o);
    int depth = 0;
    while ((o = readInt()) != 0)  {
      seek(o);
      depth++;
      if (readLong() == id) break;
      readInt();
      last = getPosition();
    } 
    if (depth > 5 && logger.isDebugEnabled()) logger.debug("DBM bucket depth:" + depth + " indexSize:" + indexSize + " count:" + count);
    // The new entry goes at the end of the file with next = 0, and the previous link is pointed at
    // it, so the entry joins the chain's tail.
    if (o == 0) { // not found create new entry
      int bucketEntryOffset = getLength();
      seek(bucketEntryOffset);
      writeLong(id);
      writeInt(offset);
      writeInt(0);  // o can only be 0 here
      seek(last);
      writeInt(bucketEntryOffset);
      count ++;
    } else { // found entry;  just overwrite object offset
      writeInt(offset);
    }
    updateObjectSum(id);
  }

  synchronized private void updateObjectSum(long id) throws IOException{
    // Negative ids are left out, so the reserved COUNT and OBJ_CHSUM records never feed the
    // checksum they sit beside.
    if (id >= 0) {
      objectSum ^= getAdler32(id);
    }
  }

  public synchronized byte[] get(long id)  throws IOException {
    int o = getOffset(id);
    return o == 0 ? null : getAt(o);
  }
  synchronized private byte[] getAt(int offset) throws IOException {
    seek(offset);
    int s = readInt();
    // Caps a single record at 1<<25 = 33,554,432 bytes, so a corrupt length prefix cannot force a
    // huge allocation.
    if (s > 1<<25) throw new DBMRuntimeException("Object too big for database.  Probably corruption.");
    byte[] a = new byte[s];
    readFully(a, 0, a.length);
    return a;
  }

  /**
   * Removing an id only unlinks its entry and leaves its bytes in place. The checksum is XORed out
   * first, while the value can still be read, and an absent id contributes 0.
   */
  public synchronized void remove(long id) throws IOException {
    updateObjectSum(id);
    int last = getIndexOffset(id);
    seek(last);
    int bucketEntry = readInt();
    if (bucketEntry == 0) return; // entry not found
    seek(bucketEntry);
    while (readLong() != id) {
      readInt(); // object offset
      // Remembers where the previous entry's next-entry field sits, so the link can be rewritten
      // to skip the match.
      last = getPosition();
      bucketEntry =  readInt(); 
      if (bucketEntry == 0) return; // entry not found
      seek(bucketEntry);
    }
    // found it;  unlink it by pointing the previous link at the following entry
    readInt(); // object offset
    int next = readInt();
    seek(last);
    writeInt(next);
    count --;
  }

  public LongList.LongIterator iterator() {
    return new DBMIterator(false);
  }

  public LongList.LongIterator iteratorAll() {
    return new DBMIterator(true);
  }

  /**
   * Visits the index slots in file order and each chain within them, so keys come in hash order,
   * not id order. The filter hides negative ids.
   */
  private class DBMIterator implements LongList.LongIterator {
    private int index = indexStartOffset;
    private int bucketEntry = 0;
    private boolean more = true;
    final private boolean filter;
    private long key;

    DBMIterator(boolean all) {
      this.filter = !all;
      this.step();
    }

    public long next() {
      long k = key;
      step();
      return k;
    }
    public boolean hasNext() {
      return more;
    }
    /**
     * Prefetches the following key into key, so hasNext is known in advance and next returns the
     * prefetched key before advancing.
     */
    private void step() {
      // Locks the DBM because the iterator shares its seek position with every other operation.
      synchronized (DBM.this) {
        try {
          do {
            if (bucketEntry == 0) { // find next filled bucket
              seek(index);
              while (bucketEntry == 0) {
                if (index > indexEndOffset) {
                  more = false;
                  return;
                }
                bucketEntry = readInt();
                index += 4;
              }
            }
            seek(bucketEntry);
            key = readLong();
            // Skips the data offset; only the id and the next link are needed here.
            readInt();
            bucketEntry =  readInt();
          } while (filter && key < 0);
        } catch (IOException e) {
          throw new DBMRuntimeException(e);
        }
      }
    }

  }

  /**
   * Excludes negative ids; getAllIds includes the reserved records.
   */
  public long[] getIds() {
    return getIds(false);
  }

  public long[] getAllIds() {
    return getIds(true);
  }

  /**
   * Counts every linked id, reserved records included, so it can exceed the number of ids that
   * iterator() returns.
   */
  public int getCount() {
    return count;
  }

  // ============================ Special structured entry support ===================
  public void putInt(long id, int l) throws IOException {
    // Little-endian: 0x01020304 is stored as bytes 04 03 02 01.
    byte[] buf = new byte[4];
    for (int i=0; i<4; i++) {
      buf[i] = (byte)(l>>(i*8));
    } 
    put(id, buf);
  }
  public int getInt(long id) throws IOException {
    byte[] buf = get(id);
    if (buf == null) throw new IOException("Database corrupt.  Int at id=" + id + " missing.");
    if (buf.length != 4) throw new IOException("Database corrupt.  Integer at id=" + id + " not stored in 4 bytes (" + buf.length + ").");
    int l = 0;
    for (int i=0; i<buf.length; i++) {
      // Masking with 0xff keeps sign extension of negative bytes out of the higher bits.
      l |= (0xff&(int)buf[i])<<(i*8);
    } 
    return l;
  }
  public void putLong(long id, long l) throws IOException {
    byte[] buf = new byte[8];
    for (int i=0; i<buf.length; i++) {
      buf[i] = (byte)(l>>(i*8));
    } 
    put(id, buf);
  }
  public long getLong(long id) throws IOException {
    byte[] buf = get(id);
    if (buf == null) throw new IOException("Database corrupt.  Long at id=" + id + " missing.");
    if (buf.length != 8) throw new IOException("Database corrupt.  Long at id=" + id + " not stored in 8 bytes (" + buf.length + ").");
    long l = 0;
    for (int i=0; i<buf.length; i++) {
      // The long mask 0xffL is needed so bytes shifted by 32 or more are not sign-extended through
      // an int.
      l |= (0xffL&(long)buf[i])<<(i*8);
    } 
    return l;
  }

  // ========================== Testing ============================================
  @Override
  public String toString() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      dump("", new PrintStream(bos));
    } catch (IOException e) {
      logger.warn("Failed to debug.", e);
      return "error";
    }
    return bos.toString();
    
  }
  
  
  public void dump(String id) throws IOException {
      dump(id, System.out);
  }
  
  /**
   * Prints the in-memory count beside the stored COUNT value, the first 40 header bytes, and then
   * each id in hex with the first 12 bytes of its value.
   */
  public synchronized void dump(String id, PrintStream w) throws IOException {
    w.print("== dump start: " + id + " count:" + count + " (");
    dumpIntValue(w, COUNT);
    w.println(")");
    seek(0);
    byte[] buf = new byte[40];
    readFully(buf, 0, buf.length);
    dump(w, buf, 40);
    LongList.LongIterator i = iteratorAll();
    while (i.hasNext()) {
      long key = i.next();
      w.print(Long.toString(key, 16) + " => " );
      buf = get(key);
      dump(w, buf, 12 );
    }
    w.println("== dump end: " + id);
  }
  private void dump(PrintStream w, byte[] buf, int len) {
    // Bytes print as signed base-16 values, e.g. -1 prints as "-1"; "..." is appended once the
    // length limit is reached.
    if (buf.length > 0) w.print(Integer.toString(buf[0], 16));
    int j; for (j = 1; j<Math.min(len, buf.length); j++) {
      w.print(", " + Integer.toString(buf[j], 16));
    }
    if (j >= len) w.print("...");
    w.println("");
  }
  private void dumpLongValue(PrintStream w, int  i) {
    try {
      w.print(getLong(i));
    } catch (Throwable t) {
      w.print("ERROR(" + t.getMessage() + ")");
    }
  }
  private void dumpIntValue(PrintStream w, int  i) {
    try {
      w.print(getInt(i));
    } catch (Throwable t) {
      w.print("ERROR(" + t.getMessage() + ")");
    }
  }

  /**
   * Reorganise the database into a new one.  Old one is closed.
   */
  public synchronized void reorgInto(DBM n) throws IOException {
    if (isReadOnly()) throw new IOException("readonly DBM");
    if (logger.isDebugEnabled()) logger.debug("reorg from indexSize:" + indexSize + " count:" + count + " to indexSize:" + n.indexSize + " count:" + n.count);
    for (int i=indexStartOffset; i<indexEndOffset; i+=4) {
      seek(i);
      for (int bucketOffset = readInt(); bucketOffset != 0; ) {
        seek(bucketOffset);
        long id = readLong();
        int offset = readInt();
        bucketOffset =  readInt();
        // A zero data offset is copied as null, which n stores again as an empty entry.
        n.put(id, offset == 0 ? null : getAt(offset));
      }
    }
    close();
  }

  /**
   * All primitives act at the position set by seek. Offsets are ints, so file positions stay
   * within the int range.
   */
  protected abstract void writeLong(long objOffSum) throws IOException;
  protected abstract void writeInt(int count) throws IOException;
  protected abstract void write(byte[] data, int os, int length) throws IOException;
  protected abstract int getLength() throws IOException;
  protected abstract int getPosition() throws IOException;
  protected abstract long readLong() throws IOException;
  protected abstract int readInt() throws IOException;
  protected abstract int readFully(byte[] buf, int b, int i) throws IOException;
  abstract boolean isDirty();
  abstract void seek(int i) throws IOException;
  public abstract void reorgIndexSize(int size) throws IOException;

  public void reorg(double factor) throws IOException {
    // For example, 3000 entries with factor 2 request 6001 slots.
    reorgIndexSize((int)(1 + factor * getCount()));
  }

  public synchronized void export(OutputStream out) throws IOException {
    byte[] buf = new byte[1024];
    int len;
    // Copies the raw bytes from offset 0 until readFully returns zero or less.
    seek(0);
    while ((len = readFully(buf, 0, buf.length)) > 0) out.write(buf, 0, len);
  }

  public synchronized void close() throws IOException{
    // Stores the object sum and count first, because those puts append to the file. The file sum,
    // computed next, then covers the final bytes. It sits before the summed region, so writing it
    // does not change the sum.
    if (isDirty()) {
      putLong(OBJ_CHSUM, getObjectSum());
      putInt(COUNT, count );
      long sum = getFileSum();
      seek(FILE_SUM_OFFSET);
      writeLong(sum);
      if (logger.isDebugEnabled()) logger.debug("Close: Version " + version + " start " + indexStartOffset + " size " + indexSize + " end " + indexEndOffset + " count:" + count + " obj:" + objectSum);
    }
  }
  public abstract void commit() throws IOException;

  public long getAdler32(long id) throws IOException {
    byte[] buf = get(id);
    if (buf == null) return 0;
    Adler32 adler32 = new Adler32();
    // Feeds the 8 id bytes low byte first and then the data, so equal values under different ids
    // give different sums; a missing id gives 0.
    for (int j=0; j<64; j+=8) adler32.update((0xff&(int)(id>>j))); // mix id into chksum
    adler32.update(buf);
    return adler32.getValue();
  }

  /**
   * Slow
   */
  public synchronized long[] getIds(boolean all) {
    LongList l = new LongList();
    LongList.LongIterator it = new DBMIterator(all);
    while (it.hasNext()) l.add(it.next());
    long[] a = l.toLongArray();
    Arrays.sort(a);
    return a;
    
  }
  /**
   * Get WrapK map wrapper for this structure.
   */
  public MapK<Long,byte[]> getMap() {
    return WrapK.wrap(new AbstractMap<Long,byte[]>() {

      @Override
      public Set<Entry<Long, byte[]>> entrySet() {
        return new AbstractSet<Entry<Long, byte[]>>() {

          @Override
          public Iterator<Entry<Long, byte[]>> iterator() {
            final LongList.LongIterator i = DBM.this.iterator();
            return new Iterator<Entry<Long, byte[]>>() {

              public Entry<Long, byte[]> next() {
                final long l = i.next();
                final Long key = new Long(l);
                return new Entry<Long,byte[]>(){

                  public boolean equals(Object o) {
                    Entry e1 = this;
                    Entry e2 = (Entry)o;
                    return (e1.getKey()==null ? e2.getKey()==null : e1.getKey().equals(e2.getKey()))  &&
                    (e1.getValue()==null ? e2.getValue()==null : e1.getValue().equals(e2.getValue()));
                  }

                  public Long getKey() {
                    return key;
                  }

                  public String toString() {
                    // Decodes the value with the platform default charset.
                    return key + ":" + new String(getValue());
                  }

                  public byte[] getValue() {
                    try {
                      return DBM.this.get(l);
                    } catch (IOException e) {
                      throw new DBMRuntimeException(e);
                    }
                  }

                  public int hashCode() {
                    return getKey().hashCode()^getValue().hashCode();
                  }

                  public byte[] setValue(byte[] value) {
                    try {
                      byte[] b = DBM.this.get(l);
                      DBM.this.put(l, value);
                      return b;
                    } catch (IOException e) {
                      throw new DBMRuntimeException(e);
                    }
                  }

                };
              }

              public boolean hasNext() {
                return i.hasNext();
              }

              public void remove() {
                // removal through the iterator is ignored
              }

            };
          }

          /**
           * Slow!
           * @see java.util.Collection#size()
           */
          @Override
          public int size() {
            // Counts by full iteration and skips negative ids, so the result can differ from
            // getCount.
            LongList.LongIterator i = DBM.this.iterator();
            int count = 0;
            while (i.hasNext()) {i.next();count ++;}
            return count;
          }

        };
      }

      
      
    });
  }

  /**
   * Defaults to true; the constructor replaces it with the caller's flag.
   */
  private boolean readonly = true;
  /**
   * The XOR of the Adler32 of every non-negative id's current value, maintained by put and remove.
   */
  private transient long objectSum;
  static private final String BUFFER = "itec.pos.dbm.Buffer";
  public boolean isReadOnly() {
    return readonly ;
  }

  public abstract String getDescription();

  /**
   * Returns null rather than an empty stream when the id has no data.
   */
  public DataInputStream getDataInputStream(long id) throws IOException {
    byte[] buf = get(id);
    return buf == null ? null : new DataInputStream(new ByteArrayInputStream(buf));
  }

  public long getObjectSum() {
    return objectSum;
  }

  /**
   * Adler32 over every byte after the file sum field, read in 32768-byte pages, with the last
   * partial page zero-padded to full size. For example, 40000 bytes give one full page and then
   * 7232 bytes plus 25536 zeros.
   */
  public long getFileSum() throws IOException {
    long start = System.currentTimeMillis();
    int len = getLength() - FILE_SUM_OFFSET - 8;
    Adler32 adler32 = new Adler32();
    byte[] buf = new byte[32768];
    int pages = 0;
    seek(FILE_SUM_OFFSET + 8);
    while (len > buf.length) {
      pages ++;
      readFully(buf, 0, buf.length);
      adler32.update(buf);
      len -= buf.length;
    }
    readFully(buf, 0, len);
    Arrays.fill(buf, len, buf.length, (byte)0);
    adler32.update(buf);
    logger.info("filesum:"+ adler32.getValue() + " in " + (System.currentTimeMillis() -start) + " ms for " + (getLength() - INDEX_OFFSET) + " bytes len:" + len + " pages:" + pages);
    return  adler32.getValue();
  }
}
