/*
 * A getter and a setter for each width; byte order and behaviour outside the memory are left to
 * implementations.
 */
package itec.util.mem;

/**
 * Memory read and written as 8, 16, 24 and 32 bit values at addresses.
 */
public interface RandomAccessMemory {
  int get8(int address);
  int get16(int address);
  int get24(int address);
  int get32(int address);
  void set8(int address, int value);
  void set16(int address, int value);
  void set24(int address, int value);
  void set32(int address, int value);
}
