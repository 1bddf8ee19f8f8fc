/*
 * Keeps one growable byte array that mirrors a single span of memory starting at address, with
 * length bytes in use and the rest spare. writeMemory merges each write into that span, widening
 * it down or up and filling any gap with fill. The setXX methods build a small byte array in the
 * chosen byte order and go through writeMemory, so they can grow the span too. The getXX methods
 * read the array at an offset from address, and the reader yields this object as its only chunk.
 */
package itec.util.mem;

import java.util.Collections;
import java.util.Iterator;

/**
 * A contiguous block of memory located at a particular address.
 * This class implements both MemoryWriter and MemoryChunk, and its
 * MemoryReader simply returns this object as the only MemoryChunk,
 * so that it can be used in conjunction with code that expects
 * MemoryChunk objects instead of plain memory buffers.
 * 
 * The size of the memory buffer grows as you add data to it,
 * so use an initial size to decrease re-allocations.
 *
 */
public class ContiguousMemory implements MemoryWriter, MemoryChunk, RandomAccessMemory {
  
  public static final int INIT_SIZE = 512;
  public static final int CHUNK_SIZE = 512;
  
  /**
   * Default cap of 5 MiB (5,242,880 bytes) on the merged span; writeMemory throws
   * IllegalArgumentException beyond it.
   */
  private int maxSize = 5*1024*1024;
  private byte fill;
  private int chunkSize;
  private int address;
  private byte[] data;
  private int length;
  private boolean littleEndian;   // Endianess when calling getXX() or setXX()

  public ContiguousMemory() {
    this((byte)0, INIT_SIZE, CHUNK_SIZE);
  }

  public ContiguousMemory(byte fill) {
    this(fill, INIT_SIZE, CHUNK_SIZE);
  }

  /**
   * Leaves length at 0, so the block's address is taken from the first write.
   */
  public ContiguousMemory(byte fill, int bufSize, int chunkSize) {
    this.fill = fill;
    this.chunkSize = chunkSize;
    this.data = new byte[sizeFor(bufSize)];
  }

  public ContiguousMemory(int size) {
    this(0, size, (byte)0, CHUNK_SIZE);
  }

  public ContiguousMemory(int size, byte fill) {
    this(0, size, fill, CHUNK_SIZE);
  }

  public ContiguousMemory(int address, int size, byte fill) {
    this(address, size, fill, CHUNK_SIZE);
  }

  /**
   * Starts with size bytes in use, all equal to fill; a zero fill needs no loop because a new Java
   * array is already zeroed.
   */
  public ContiguousMemory(int address, int size, byte fill, int chunkSize) {
    this(fill, size, chunkSize);
    this.length = size;
    this.address = address;
    if (fill != 0) {
      for (int i=0; i<size; i++) {
        this.data[i] = fill;
      }
    }
  }
  
  /**
   * A chunk size of 1 makes sizeFor return buf.length + 1, so the array is one byte larger than
   * the copied data.
   */
  public ContiguousMemory(int address, byte[] buf) {
    this((byte)0, buf.length, 1);
    this.address = address;
    this.length = buf.length;
    System.arraycopy(buf, 0, this.data, 0, buf.length);
  }
  
  public int getMaxSize() { return maxSize; }
  public void setMaxSize(int size) { this.maxSize = size; }
  
  public boolean getLittleEndian() { return littleEndian; }
  public void setLittleEndian(boolean littleEndian) { this.littleEndian = littleEndian; }
  
  public int getLastAddress() {
    return address + length - 1;
  }

  public int getAddress() {
    return address;
  }

  /**
   * Trims the array to exactly length bytes and keeps the trimmed copy as the buffer, so the
   * caller gets the live storage and the next growth must reallocate.
   */
  public byte[] getData() {
    if (data.length != length) {
      byte[] buf = new byte[length];
      System.arraycopy(data, 0, buf, 0, length);
      this.data = buf;
    }
    return data;
  }

  public int getSize() {
    return length;
  }

  public MemoryReader getMemoryReader() {
    return new ContiguousMemoryReader();
  }

  private class ContiguousMemoryReader implements MemoryReader {

    private boolean started;

    /**
     * Returns the enclosing memory on the first call and null afterwards; iterator() ignores this
     * flag.
     */
    public MemoryChunk nextChunk() {
      if (started) {
        return null;
      }
      started = true;
      return ContiguousMemory.this;
    }

    public Iterator<MemoryChunk> iterator() {
      return Collections.singleton((MemoryChunk)ContiguousMemory.this).iterator();
    }

  }

  /**
   * Rounds up to whole chunks and always adds one: with chunkSize 512, len 100 gives 512, len 512
   * gives 1024, and len 0 gives 512.
   */
  private int sizeFor(int len) {
    return chunkSize + (chunkSize * (len/chunkSize));
  }

  public void reset() {
    length = 0;
  }

  public void writeMemory(int newAddress, byte[] newData, int offset, int newLength) {
    if (newLength == 0) {
      return;
    }
    // An empty block takes the new data at index 0 and adopts its address.
    if (length == 0) {
      if (newLength > maxSize) {
        throw new IllegalArgumentException("Maximum size of memory " + maxSize + " exceeded.");
      }
      length = newLength;
      address = newAddress;
      if (data.length < newLength) {
        data = new byte[sizeFor(newLength)];
      }
      System.arraycopy(newData, offset, data, 0, newLength);
      return;
    }
    int end = address + length;
    int newEnd = newAddress + newLength;
    // The merged span runs from the lower start to the higher end: 4 bytes at 0x100 plus 2 bytes
    // at 0x108 give naddress 0x100, nend 0x10A and nlen 10.
    int naddress = Math.min(address, newAddress);
    int nend = Math.max(end, newEnd);
    int nlen = nend - naddress;
    if (nlen > maxSize) {
      throw new IllegalArgumentException("Maximum size of memory " + maxSize + " exceeded.");
    }
    byte[] ndata = data;
    // A write below the current start shifts the old bytes up by s; for 2 bytes at 0x0F0 before a
    // block at 0x100, s is 0x10, the new bytes go to 0 and 1, fill covers 2 to 15, and the old
    // data moves to 0x10. Old bytes move only if they reach past the new end; otherwise the write
    // covers them.
    if (naddress < address) {
      if (data.length < nlen) {
        ndata = new byte[sizeFor(nlen)];
      }
      int s = address - newAddress;
      if (end > newEnd) {
        // When ndata is still data this copy overlaps itself, which System.arraycopy handles as if
        // through a temporary array.
        System.arraycopy(data, 0, ndata, s, length);
      }
      System.arraycopy(newData, offset, ndata, 0, newLength);
      for (int i=newLength; i<s; i++) {
        ndata[i] = fill;
      }
    } else {
      if (data.length < nlen) {
        ndata = new byte[sizeFor(nlen)];
        // A new array needs the old bytes unless the write starts at the same address and reaches
        // at least as far, which overwrites every old byte.
        if (address != newAddress || newEnd < end) {
          System.arraycopy(data, 0, ndata, 0, length);
        }
      }
      int s = newAddress - address;
      System.arraycopy(newData, offset, ndata, s, newLength);
      // Fills the gap between the old end and a write that starts beyond it; in the 0x108 example,
      // bytes 4 to 7 become fill.
      for (int i=length; i<s; i++) {
        ndata[i] = fill;
      }
    }
    data = ndata;
    length = nlen;
    address = naddress;
  }

  public int get8(int address) {
  	return this.data[address - this.address] & 0xff;
  }
  
  /**
   * Bytes 0x12, 0x34 read as 0x1234 big-endian, or as 0x3412 with littleEndian set.
   */
  public int get16(int address) {
  	int p = address - this.address;
  	return littleEndian 
  		?	this.data[p++] & 0x000000ff | this.data[p] << 8 & 0x0000ff00
  		:	this.data[p++] << 8 & 0x0000ff00 | this.data[p] & 0x000000ff;
  		}
  
  public int get24(int address) {
    int p = address - this.address;
    return littleEndian 
      ?	this.data[p++] & 0x000000ff 
      | this.data[p++] << 8  & 0x0000ff00 
      | this.data[p++] << 16 & 0x00ff0000
      : this.data[p++] << 16 & 0x00ff0000 
      | this.data[p++] << 8  & 0x0000ff00 
      | this.data[p]   & 0x000000ff;
  }

  /**
   * The top byte is not masked, so a set high bit gives a negative int holding the full 32-bit
   * pattern.
   */
  public int get32(int address) {
  	int p = address - this.address;
  	return littleEndian 
  		?	this.data[p++] & 0x000000ff 
  		|	this.data[p++] << 8  & 0x0000ff00
  		|	this.data[p++] << 16 & 0x00ff0000
  		|	this.data[p]   << 24
			: this.data[p++] << 24
  		|	this.data[p++] << 16 & 0x00ff0000
  		|	this.data[p++] << 8  & 0x0000ff00
  		|	this.data[p]   & 0x000000ff;
  		}
  
  /**
   * Going through writeMemory means a write outside the span extends it and is held to maxSize.
   */
  public void set8(int address, int value) {
  	byte[] tmpmem = new byte[1];
  	tmpmem[0] = (byte) value;
  	writeMemory(address, tmpmem, 0, 1);
  }
  
  public void set16(int address, int value) {
  	byte[] tmpmem = new byte[2];
  	if(littleEndian) {
  		tmpmem[0] = (byte) value;
  		tmpmem[1] = (byte)(value >> 8);
  	} else {
  		tmpmem[0] = (byte)(value >> 8);
  		tmpmem[1] = (byte)(value);
  	}
  	writeMemory(address, tmpmem, 0, 2);
  }

  public void set24(int address, int value) {
    byte[] tmpmem = new byte[3];
    if(littleEndian) {
      tmpmem[0] = (byte) value;
      tmpmem[1] = (byte)(value >> 8);
      tmpmem[2] = (byte)(value >> 16);
    } else {
      tmpmem[0] = (byte)(value >> 16);
      tmpmem[1] = (byte)(value >> 8);
      tmpmem[2] = (byte)(value);
    }
    writeMemory(address, tmpmem, 0, 3);
  }
  
  public void set32(int address, int value) {
  	byte[] tmpmem = new byte[4];
  	if(littleEndian) {
  		tmpmem[0] = (byte) value;
  		tmpmem[1] = (byte)(value >> 8);
  		tmpmem[2] = (byte)(value >> 16);
  		tmpmem[3] = (byte)(value >> 24);
  	} else {
  		tmpmem[0] = (byte)(value >> 24);
  		tmpmem[1] = (byte)(value >> 16);
  		tmpmem[2] = (byte)(value >> 8);
  		tmpmem[3] = (byte)(value);
  	}
  	writeMemory(address, tmpmem, 0, 4);
  }

	public byte getFill() {
		return fill;
	}
  
}
