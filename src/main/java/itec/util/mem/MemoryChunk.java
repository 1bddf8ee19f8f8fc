/*
 * A read-only view of a chunk: its start address, a byte array and the count of valid bytes.
 */
package itec.util.mem;

/**
 * A run of bytes at an address.
 */
public interface MemoryChunk {
  int getAddress();

  /**
   * The bytes of the chunk; at least getSize() long.
   */
  byte[] getData();

  int getSize();
}
