/*
 * nextChunk reads lines until parseLine returns a chunk, and returns null at the end of input. The
 * iterator draws from the same reader, so iterating consumes the records, and calling nextChunk
 * alongside it skips chunks.
 */
package itec.util.mem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A MemoryReader over a text file of records, one a line. Subclasses turn a line into a chunk;
 * lines that give none are skipped.
 */
public abstract class RecordMemoryReader implements MemoryReader {

  private final BufferedReader records;

  public RecordMemoryReader(Reader records) {
    // An existing BufferedReader is used as it is, rather than being wrapped a second time.
    this.records = records instanceof BufferedReader ? (BufferedReader) records : new BufferedReader(records);
  }

  /**
   * @return the chunk of the line, or null when the line holds no data.
   */
  public abstract MemoryChunk parseLine(String line);

  public MemoryChunk nextChunk() {
    try {
      String line;
      while ((line = records.readLine()) != null) {
        MemoryChunk chunk = parseLine(line);
        if (chunk != null) {
          return chunk;
        }
      }
      return null;
    } catch (IOException e) {
      // The IOException is wrapped in an unchecked exception because nextChunk's interface
      // declares none.
      throw new IllegalStateException("Failed to read records: " + e, e);
    }
  }

  public Iterator<MemoryChunk> iterator() {
    return new Iterator<MemoryChunk>() {
      // The iterator reads one chunk ahead as soon as it is created, so creating it already
      // consumes a record.
      private MemoryChunk next = nextChunk();

      public boolean hasNext() {
        return next != null;
      }

      public MemoryChunk next() {
        if (next == null) {
          // Past the end, next throws, as the Iterator contract requires.
          throw new NoSuchElementException();
        }
        MemoryChunk c = next;
        next = nextChunk();
        return c;
      }
    };
  }
}
