/*
 * One method: writeMemory puts length bytes of data, starting at offset, at the given address.
 */
package itec.util.mem;

/**
 * Takes bytes written at addresses.
 */
public interface MemoryWriter {
  void writeMemory(int address, byte[] data, int offset, int length);
}
