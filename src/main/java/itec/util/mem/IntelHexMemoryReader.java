/*
 * Turns Intel Hex text into memory chunks one line at a time: parseLine checks the checksum, then
 * either returns a chunk for a data record or updates the address base used by later data records.
 * Lines without a leading colon, end-of-file records and extended address records yield null. The
 * base, the linear flag and the address type persist across lines, so lines must be fed in file
 * order.
 */
package itec.util.mem;

import itec.util.Hex;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;

/**
 * A MemoryReader for Intel Hex 8, 16 and 32 formats.
 *  
 */
public class IntelHexMemoryReader extends RecordMemoryReader {

  //~ Static enums

  /**
   * The type of address space used by the file.
   */
  public enum IntelType {

    /**
     * 16-bit address
     */
    INTEL_8,

    /**
     * 20-bit address
     */
    INTEL_16,

    /**
     * 32-bit address
     */
    INTEL_32

  }

  public static enum RecordType {
    DATA,
    END_OF_FILE,
    EXT_SEG_ADDR,
    START_SEG_ADDR,
    EXT_LIN_ADDR,
    START_LIN_ADDR
  }

  
  //~ Static Methods
  
  public static void validateCheckSum(String line) {
    // Every byte after the colon, checksum included, is summed; a valid record totals 0 modulo
    // 256, as in :00000001FF, where 01 + FF = 0x100.
    int sum = 0;
    int len = line.length();
    for (int i = 1; i < len; i += 2) {
      sum += Hex.decode1(line, i);
    }
    sum &= 0xFF;
    if (sum != 0) {
      throw new IllegalArgumentException("Bad checksum (calculated "
        + Hex.encodeToString(new byte[] {
          (byte)-sum
        }) 
        + ") in Record " + line);
    }
  }
  

  // Instance variables

  private long base = 0;
  /**
   * Until an address record arrives, data offsets are treated as linear from base 0.
   */
  private boolean linear = true;
  private IntelType type = IntelType.INTEL_8;


  //~ Constructors

  /**
   * Create a new IntelHexMemoryReader
   * @param records The records to read
   */
  public IntelHexMemoryReader(Reader records) {
    super(records);
  }

  /**
   * Create a new IntelHexMemoryReader from the specified string.
   * @param recs A string containing the records
   */
  public IntelHexMemoryReader(String recs) {
    this(new BufferedReader(new StringReader(recs)));
  }

  //~ Getters

  public IntelType getType() {
    return type;
  }

  //~ Overriden methods


  /** {@inheritDoc} */
  @Override
  public MemoryChunk parseLine(String line) {

    line = line.trim();
    RecordMemoryChunk chunk = null;
    if (line.length() > 3 && line.charAt(0) == ':') {
      validateCheckSum(line);
      int recordType = Hex.decode1(line, 7);
      // The record type's numeric value is used as an ordinal into RecordType, whose constants
      // follow types 0 to 5 in order.
      switch (RecordType.values()[recordType]) {
        case DATA:
          chunk = new RecordMemoryChunk();
          chunk.length = Hex.decode1(line, 1);
          int offset = Hex.decode2(line, 3);
          if (linear) {
            if (base + offset + chunk.length >= 0x100000000L) {
              throw new IllegalArgumentException(
                "Writing over 4G boundary not supported.");
            }
          } else {
            // Segment mode requires offset plus length to stay below 0x10000; offset 0xFFF0 with
            // 16 bytes reaches 0x10000 and is refused.
            if ((offset + chunk.length) >= 0x10000) {
              throw new IllegalArgumentException(
                "Writing over 64K boundary not supported.");
            }
          }
          chunk.address = (int) base + offset;
          Hex.decodeBytes(line, 9, chunk.length, chunk.data);
          break;

        case EXT_SEG_ADDR:
          type = IntelType.INTEL_16;
          // The segment value is shifted left by 4 to form a 20-bit base; recordType is 2 here, so
          // linear becomes false.
          base = Hex.decode2(line, 9) << 4;
          linear = (recordType == 0x04);
          break;

        case EXT_LIN_ADDR:
          type = IntelType.INTEL_32;
          // The value is shifted left by 16, so 0x0800 gives base 0x08000000; recordType is 4
          // here, so linear becomes true.
          base = Hex.decode2(line, 9) << 16;
          linear = (recordType == 0x04);
          break;

        case START_SEG_ADDR:
          type = IntelType.INTEL_16;
          throw new IllegalArgumentException(
            "Start address not supported in Intel Hex files.  (Record type 03)");
        case START_LIN_ADDR:
          type = IntelType.INTEL_32;
          throw new IllegalArgumentException(
            "Start address not supported in Intel Hex files.  (Record type 05)");

        default:
          break;
      }
    }
    return chunk;
  }

}
