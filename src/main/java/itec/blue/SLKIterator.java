/*
 * Reads a CharBuffer line by line, turning lines that start with ';', 'F' or 'C' into SLKCells and
 * skipping all others. One cell is always read ahead, so hasNext is only a null check, and each
 * cell is passed to the next so missing X or Y values carry over. The object is its own Iterator,
 * so it can be traversed only once.
 */
package itec.blue;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.Iterator;

public class SLKIterator implements Iterable<SLKCell>, Iterator<SLKCell> {
   private final CharBuffer buffer;
   private SLKCell nextCell;

   public SLKIterator(CharBuffer charBuffer) throws IOException {

      this.buffer = charBuffer;
      // Marks where reading began, so the first next call can report it.
      this.lastPosition = charBuffer.position();
      this.nextCell = calcNext(null);
   }

   @Override
   public boolean hasNext() {
      return this.nextCell != null;
   }

   @Override
   public SLKCell next() {
      // Records where reading for the returned cell began. For example, the first call reports the
      // position at construction, and the second reports where the buffer stood after the first
      // cell.
      this.nextCellFilePosition = this.lastPosition;
      this.lastPosition = buffer.position();
      SLKCell old = nextCell;
      this.nextCell = calcNext(old);
      return old;
   }

   private long lastPosition = -1;
   private long nextCellFilePosition = -1;

   /**
    * Returns the position in the file that this next
    * cell occurred at.
    */
   public long getNextCellFilePosition() {
      return nextCellFilePosition;
   }


   /**
    * Reads again from the current buffer position with no previous cell, so X and Y do not carry
    * over, and the read-ahead cell is discarded.
    */
   public boolean move() {
      this.nextCell = calcNext(null);
      return this.hasNext();
   }

   private String readLine(CharBuffer charBuffer) {
      // Returns null only when nothing remains. Lines end at '\n', '\r' is dropped, and a final
      // line without a newline is still returned.
      if (!charBuffer.hasRemaining()) {
         return null;
      }
      StringBuilder stringBuilder = new StringBuilder();

      while (charBuffer.hasRemaining()) {
         char ch = charBuffer.get();
         if (ch == '\n') {
            break;
         }
         if (ch != '\r') {
            stringBuilder.append(ch);
         }
      }
      return stringBuilder.toString();
   }

   private SLKCell calcNext(SLKCell old) {
      String line = null;
      try {
         while ((line = readLine(buffer)) != null) {
            // An empty line throws here, and the catch below rethrows it as a RuntimeException
            // naming the line.
            char charAt = line.charAt(0);
            switch (charAt) {
               case ';':
               case 'F':
               case 'C':
                  return new SLKCell(line, old);
            }
         }
      }
      catch (Exception e) {
         throw new RuntimeException("Failed to parse SLK Record. " + line, e);
      }
      return null;
   }

   @Override
   public void remove() {
      throw new RuntimeException("Not implemented.");
   }

   @Override
   public Iterator<SLKCell> iterator() {
      // Returns this same object, so a for-each loop continues from the current position.
      return this;
   }

}
