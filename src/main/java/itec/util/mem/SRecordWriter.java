package itec.util.mem;

import itec.util.Hex;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Represents a Stream or Object memory to S-Record text encoder.
 * <h3>Example Usage:</h3> 
 * <pre>
 * Map<Integer,byte[]> memoryMap;
 * StringWriter str = new StringWriter();
 * SRecordWriter srec = new SRecordWriter(str, 2, 32);
 * for (Map.Entry<Integer,byte[]> mem : memoryMap.entrySet()) {
 *   int address = mem.getKey();
 *   byte[] data = mem.getValue();
 *   srec.writeMemory(address, data, 0, data.length);
 * } 
 * // endBlock() writes the S5 record and the termination
 * // record, and flushes the stream.
 * srec.endBlock(startAddress);
 * 
 * System.out.println(str.toString());
 * 
 *</pre>
 * A single block of memory can be encoded in one call;
 * encode() will call endBlock at the end of the memory.
 * <pre>
 * StringWriter str = new StringWriter();
 * SRecordWriter srec = new SRecordWriter(str, 2, 32);
 * 
 * srec.encode(address, data, startAddress);
 * System.out.println(str.toString());
 * 
 *</pre>
 * The number of data bytes per record is controlled
 * by the value of maxlinesize.
 */
public class SRecordWriter extends FilterWriter implements MemoryWriter {
	
	/**
	 * 2 writes S2 and S8, 3 writes S3 and S7; any other value writes S1 and S9.
	 */
	private int stype;
	private int maxlinesize;
	/**
	 * Data records written since the last S7, S8 or S9. S5 reports this count, and those
	 * termination records reset it.
	 */
	private int recordCount;

	/**
	 * Creates a new SRecordWriter with S-Record type 2 and Max Line Size = 32.
	 * @param out The output stream where the encoded data will be written. 
	 */
	public SRecordWriter(Writer out) {
		this(out, 2, 32);
	}
	
	/**
	 * Creates a new SRecordWriter
	 * @param out The output stream where the encoded data will be written. 
	 * @param stype The type of SRecord to write.
	 *  Either 1, 2 or 3.  Use 1 for 16bit addresses,
	 *  2 for 24bit address, and 3 for 32bit address.
	 * @param maxlinesize The largest number of data bytes
	 *  written in a single record.
	 */
	public SRecordWriter(Writer out, int stype, int maxlinesize) {
		super(out);
		this.stype = stype;
		this.maxlinesize = maxlinesize;
	}
	
	/**
	 * Write an S0 header message
	 * @param message
	 * @throws IOException
	 */
	public void S0(String message) throws IOException {
		int mlen = message.length();
		if (mlen == 0) {
			throw new IllegalArgumentException("S0 message must have at least one character");
		}
		// The checksum is the one's complement of the low byte of the sum of the count, address
		// and data bytes. E.g. message "A": count 4, sum 0x45, line S004000041BA.
		int chk = message.length()+3; // Message + 2 byte address + checksum
		if (chk > 0xFF) {
			throw new IllegalArgumentException("Invalid length for S0 S-Record message " + chk);
		}
		this.write("S0");
		Hex.encode1ToWriter(chk, this);
		this.write("0000");
		for (int i=0; i<mlen; i++) {
			// Only the low byte of each char is written.
			int c = 0xFF & message.charAt(i);
			chk += c;
			Hex.encode1ToWriter(c, this);
		}
		Hex.encode1ToWriter(~chk & 0xFF, this); // Checksum
	  this.write('\n');
	}
	
	/**
	 * Write an SRecord S1
	 * @param addr
	 * @param bs
	 * @throws IOException
	 */
	public void S1(int addr, byte[] bs, int offset, int length) throws IOException {
		// Length + Addr + data
		int chk = length+3; 
		// A count byte limit of 255 allows at most 252 data bytes in S1, 251 in S2 and 250 in S3.
		// maxlinesize must stay within this.
		if (chk > 0xFF) {
			throw new IllegalArgumentException("Invalid S-Record length " + chk);
		}
		this.write("S1");
		Hex.encode1ToWriter(chk, this);
		chk += (addr & 0x00FF); // low-byte
		chk += (addr >>> 0x08 & 0x00FF);
  	Hex.encode2ToWriter(addr, this);
  	chk += Hex.encodeToWriter(bs, offset, length, this);
  	Hex.encode1ToWriter(~chk & 0xFF, this); // Checksum
	  this.write('\n');
	  recordCount++;
	}

  public void S1(int addr, byte[] bs) throws IOException {
    S1(addr, bs, 0, bs.length);
  }

	/**
	 * Write an S2 SRecord
	 * @param addr
	 * @param bs
	 * @throws IOException
	 */
	public void S2(int addr, byte[] bs, int offset, int length) throws IOException {
		int chk = length+4; // Length + Checksum + Address + data
		if (chk > 0xFF) {
			throw new IllegalArgumentException("Invalid S-Record length " + chk);
		}
		this.write("S2");
		Hex.encode1ToWriter(chk, this); // Length
		chk += (addr & 0x00FF); // low-byte
		chk += (addr >>> 0x08  & 0x00FF);
		chk += (addr >>> 0x10  & 0x00FF);
  	Hex.encode3ToWriter(addr, this);
  	chk += Hex.encodeToWriter(bs, offset, length, this); // Data
  	Hex.encode1ToWriter(~chk & 0xFF, this); // Checksum
	  this.write('\n');
	  recordCount++;
	}
	
  public void S2(int addr, byte[] bs) throws IOException {
    S2(addr, bs, 0, bs.length);
  }

	/**
	 * Write an S3 SRecord
	 * @param addr
	 * @param bs
	 * @throws IOException
	 */
	public void S3(int addr, byte[] bs, int offset, int length) throws IOException {
		int chk = length+5; // Length + Checksum + Address + data
		if (chk > 0xFF) {
			throw new IllegalArgumentException("Invalid S-Record length " + chk);
		}
		this.write("S3");
		Hex.encode1ToWriter(chk, this); // Length
		chk += (addr & 0x000000FF); // low-byte
		chk += (addr >>> 0x08  & 0x000000FF);
		chk += (addr >>> 0x10  & 0x000000FF);
		chk += (addr >>> 0x18  & 0x000000FF);
  	Hex.encode4ToWriter(addr, this);
  	chk += Hex.encodeToWriter(bs, offset, length, this);
  	Hex.encode1ToWriter(~chk & 0xFF, this); // Checksum
	  this.write('\n');
	  recordCount++;
	}
	
  public void S3(int addr, byte[] bs) throws IOException {
    S3(addr, bs, 0, bs.length);
  }

	/**
	 * Write the S5 SRecord
	 * @param len Records written
	 * @throws IOException
	 */
	public void S5(int len) throws IOException {
		// The count field is 16 bits, so more than 65535 data records cannot be reported.
		if (len > 0xFFFF) {
			throw new IllegalArgumentException("Record count out of range " + len);  
		}
		int chk = 3; // Length + Checksum + 2 byte length
		this.write("S503");
		chk += (len & 0x00FF);
		chk += (len >>> 0x08  & 0x00FF);
  	Hex.encode2ToWriter(len, this);
  	Hex.encode1ToWriter(~chk & 0xFF, this);
	  this.write('\n');
	}
	
	public void S5() throws IOException {
		S5(recordCount);
	}

	/**
	 * Write an S7 SRecord
	 * @param addr
	 * @throws IOException
	 */
	public void S7(int addr) throws IOException {
		// E.g. address 0 gives chk 5 and the line S70500000000FA.
		int chk = 5; // Length, Checksum, and 4-byte addr
		this.write("S705");
		chk += (addr & 0x000000FF); // low-byte
		chk += (addr >>> 0x08  & 0x000000FF);
		chk += (addr >>> 0x10 & 0x000000FF);
		chk += (addr >>> 0x18 & 0x000000FF);
  	Hex.encode4ToWriter(addr, this);
  	Hex.encode1ToWriter(~chk & 0xFF, this);
	  this.write('\n');
	  // Resetting lets the next block's S5 count only its own records.
	  recordCount = 0;
	}

	/**
	 * Write an SRecord S8 
	 * @param addr
	 * @throws IOException
	 */
	public void S8(int addr) throws IOException {
		int chk = 4; // Length, Checksum, and 3-byte addr
		this.write("S804");
		chk += (addr & 0x000000FF); // low-byte
		chk += (addr >>> 0x08  & 0x000000FF);
		chk += (addr >>> 0x10 & 0x000000FF);
  	Hex.encode3ToWriter(addr, this);
  	Hex.encode1ToWriter(~chk & 0xFF, this);
	  this.write('\n');
		recordCount = 0;
	}
	
	/**
	 * Write an S9 type SRecord
	 * @param addr
	 * @throws IOException
	 */
	public void S9(int addr) throws IOException {
		// E.g. address 0 gives S9030000FC.
		int chk = 3; // Length, Checksum, and 2-byte addr
		this.write("S903");
		chk += (addr & 0x00FF); // low-byte
		chk += (addr >>> 0x08  & 0x00FF);
  	Hex.encode2ToWriter(addr, this);
  	Hex.encode1ToWriter(~chk & 0xFF, this);
	  this.write('\n');
		recordCount = 0;
	}

  private void doWriteMemory(int address, byte[] data, int offset, int len)
  	throws IOException 
  {
  	// Splits the data into records of maxlinesize bytes. 70 bytes with 32 give records of 32, 32
  	// and 6 at address, +32 and +64.
  	for (int i=0; i < len; i += maxlinesize) {
  		int bytes = i+maxlinesize > len ? len-i : maxlinesize;
  		switch (stype) {
  		case 2: S2(address+i, data, i+offset, bytes); break;
  		case 3: S3(address+i, data, i+offset, bytes); break;
  		case 1: // Fall though
  		default: S1(address+i, data, i+offset, bytes); break;
  		}
  	}
  }
  
	public void writeMemory(int address, byte[] data, int offset, int len) {
		try {
			doWriteMemory(address, data, offset, len);
		} catch (IOException ioe) {
			// IOException is wrapped because this method declares no checked exception.
			throw new RuntimeException("Failed to convert to SRecords.", ioe);
		}
	}

	/**
	 * Called when you are done writing data;
	 * writes the S5 record and the termination record
	 * (S7, S8 or S9) and flushes the stream.
	 * @throws IOException
	 */
	public void endBlock(int jump_addr) throws IOException {
		// S5 must come before the termination record, because that record clears recordCount.
		S5();
		switch (stype) {
  		case 2: S8(jump_addr); break;
  		case 3: S7(jump_addr); break;
  		case 1: // Fall though
  		default: S9(jump_addr); break;
		}
		flush();
	}

	@Override
	public void close() throws IOException {
		// Adds a trailer with jump address 0 only when data records are still unterminated. Right
		// after endBlock, this is skipped.
		if (recordCount > 0) {
			endBlock(0);
		}
		super.close();
	}

	/**
	 * Writes one block and its trailer in a single call.
	 */
	public void encode(int start_addr, byte[] bs, int jump_addr) throws IOException {
		doWriteMemory(start_addr, bs, 0, bs.length);
		endBlock(jump_addr);
	}
	
}
