/*
 * A mutable chunk whose public fields a parser fills in place.
 */
package itec.util.mem;

import java.util.Arrays;

/**
 * The chunk of one text record. data holds room for the longest record (255 bytes); length bytes
 * of it are used.
 */
public class RecordMemoryChunk implements MemoryChunk {
  public int address;
  public int length;
  public byte[] data = new byte[255];

  public int getAddress() {
    return address;
  }

  public byte[] getData() {
    // Returns a copy of the first length bytes, so changes to the result never reach data.
    return Arrays.copyOf(data, length);
  }

  public int getSize() {
    return length;
  }
}
