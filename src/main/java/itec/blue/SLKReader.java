package itec.blue;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Given an SLK Stream, performs lookups on various cells by specifying the X and Y location.
 * X is the column number while Y is the row number.
 */
public class SLKReader {

   /**
    * Writes every non-E/F/C line first, then all F and C records sorted by column and row, then a
    * closing E. getCell relies on that order.
    */
   public static File sortSLKFile(File inFile) throws IOException {
      BufferedReader in = new BufferedReader(
         new FileReader(inFile), 1024 * 4);
      File outFile = File.createTempFile(
         SLKReader.class.getName(), ".slk");
      PrintWriter out = new PrintWriter(
         new FileOutputStream(outFile), false);
      String line;
      while ((line = in.readLine()) != null) {
         char charAt = line.charAt(0);
         // Copy every line except end (E), format (F) and cell (C) records
         // to the output untouched.
         switch (charAt) {
            case 'E':
            case 'F':
            case 'C':
               break;
            default:
               out.println(line);
               break;
         }
      }
      in.close();
      // Divide the original file into chunks, each 16 megs.
      // Add the filenames of those chunks to the filenames list.
      long SIZE_16M = 1024 * 1024 * 16;
      List<File> files = new ArrayList<File>();
      final CharBuffer buffer = Charsets.UTF_8.decode(
         Files.map(inFile));
      SLKIterator i = new SLKIterator(buffer);
      long lastPos = 0;
      while (i.hasNext()) {
         List<SLKCell> list = new ArrayList<SLKCell>();
         // The check runs after each cell, and the iterator reads one line ahead, so a chunk can
         // slightly exceed the limit. Every chunk holds at least one cell.
         while (i.hasNext() && ((buffer.position() - lastPos) < SIZE_16M)) {
            list.add(i.next());
         }
         // The sort is stable, so records for the same X/Y keep their file order within a chunk.
         Collections.sort(list);
         lastPos = buffer.position();
         File chunkFile = File.createTempFile(
            SLKReader.class.getName(), "-chunk.slk");
         PrintWriter w = new PrintWriter(
            new OutputStreamWriter(new FileOutputStream(chunkFile), Charsets.UTF_8), false);
         for (SLKCell cell : list) {
            // X and Y carried over from the record before are written out, as sorting moves the
            // record away from it.
            String raw = cell.raw;
            if (!cell.isComment()) {
               Map<Character, String> fields = fasterSplit(raw);
               raw = raw.charAt(0) + (fields.containsKey('Y') ? "" : ";Y" + cell.row)
                  + (fields.containsKey('X') ? "" : ";X" + cell.column) + raw.substring(1);
            }
            w.println(raw);
         }
         w.close();
         files.add(chunkFile);
      }
      // Now the hard part: Merge the 16 meg sorted chunks.
      // We create a list of peek iterators to allow access to iterators
      // that might otherwise be empty. Performancewise its probably
      // not ideal but pretty easy to understand.
      Set<PeekIterator<SLKCell>> iterators = new HashSet<PeekIterator<SLKCell>>();
      for (File file : files) {
         iterators.add(
            new PeekIterator<SLKCell>(
               new SLKIterator(
                  Charsets.UTF_8.decode(Files.map(file)))));
      }
      // Each output line scans every chunk's head for the smallest cell, so the cost grows with
      // the number of chunks.
      while (!iterators.isEmpty()) {
         Iterator<PeekIterator<SLKCell>> it = iterators.iterator();
         PeekIterator<SLKCell> best = it.next();
         while (it.hasNext()) {
            PeekIterator<SLKCell> temp = it.next();
            if (temp.peek().compareTo(best.peek()) < 0) {
               best = temp;
            }
         }
         out.println(best.next().raw);
         // An exhausted chunk is dropped, so peek is never called on it again.
         if (!best.hasNext()) {
            iterators.remove(best);
         }
      }
      out.println("E");
      out.close();
      return outFile;
   }

   /**
    * Keeps one element read ahead. Null marks the end, so the source must not yield null elements.
    */
   public static class PeekIterator<T> implements Iterator<T> {

      private T peeked;
      private Iterator<T> source;

      public PeekIterator(Iterator<T> iterator) {
         source = iterator;
         if (iterator.hasNext()) {
            peeked = iterator.next();
         }
      }

      @Override
      public boolean hasNext() {
         return peeked != null;
      }

      @Override
      public T next() {
         T old = peeked;
         peeked = source.hasNext() ? source.next() : null;
         return old;
      }

      public T peek() {
         return peeked;
      }

      @Override
      public void remove() {
         throw new RuntimeException("Not implemented.");
      }
   }

   private CharBuffer buffer;

   public SLKReader(CharBuffer charBuffer) {
      this.buffer = charBuffer;
   }

   /**
    * Split a record by searching out semi- colons.
    * Slow.
    * @param line the record line
    * @return map of each field's leading character to the rest of the field
    */
   public static Map<Character, String> splitRecord(String line) {
      Map<Character, String> m = new HashMap<Character, String>();
      for (String r : line.split(";")) {
         char char0 = r.charAt(0);
         m.put(char0, r.substring(1));
      }
      return m;
   }

   /**
    * Split a record by searching out semi-colons. A doubled semi-colon
    * is kept as a single one inside the field.
    * @param line the record line
    * @return map of each field's leading character to the rest of the field
    */
   static Map<Character, String> fasterSplit(String line) {
      Map<Character, String> map = new HashMap<Character, String>();
      ArrayList<Integer> semicolonIndexes = new ArrayList<Integer>();
      ArrayList<Integer> removeIndexes = new ArrayList<Integer>();
      StringBuilder builder = new StringBuilder(line);
      int currentSemicolon;
      int lastSemicolon = -1;
      int length = line.length();
      for (int i = 0; i < length; i++) {
         if (line.charAt(i) == ';') {
            if (i + 1 < length && line.charAt(i + 1) == ';') {
               removeIndexes.add(i);
               i++;
            }
            else {
               // The position in the line once the doubled semi-colons before it are single.
               semicolonIndexes.add(i - removeIndexes.size());
            }
         }
      }
      for (int i = 0; i < removeIndexes.size(); i++) {
         // Each earlier deletion shifts later positions left by one, hence subtracting i.
         int index = removeIndexes.get(i) - i;
         builder.delete(index, index + 1);
      }
      line = builder.toString();
      for (Integer integer : semicolonIndexes) {
         currentSemicolon = integer;
         String value = line.substring(lastSemicolon + 2, currentSemicolon);
         char key = line.charAt(lastSemicolon + 1);
         map.put(key, value);
         lastSemicolon = currentSemicolon;
      }
      // Get the last field, if the line does not end with its separator.
      if (lastSemicolon + 1 < line.length()) {
         String value = line.substring(lastSemicolon + 2, line.length());
         char key = line.charAt(lastSemicolon + 1);
         map.put(key, value);
      }
      if (!map.isEmpty()) {
         return map;
      }
      return null;
   }

   /**
    * A jump usually lands mid-line, so the rest of that line is discarded and the next whole line
    * is parsed. The lines before the cell records sort before every cell, the closing E after.
    */
   private SLKCell findNextCell(CharBuffer charBuffer) {
      while (charBuffer.hasRemaining() && charBuffer.get() != '\n') {
      }
      String line = readLine(charBuffer);
      if (line == null || line.startsWith("E")) {
         return new SLKCell(Integer.MAX_VALUE, 0, null, null, line, null);
      }
      if (line.length() == 0 || (line.charAt(0) != 'C' && line.charAt(0) != 'F')) {
         return new SLKCell(0, 0, null, null, line, null);
      }
      return new SLKCell(line, null);
   }

   /** The start of the line before the line that starts at lineStart. */
   private static int previousLineStart(CharBuffer charBuffer, int lineStart) {
      int p = lineStart - 1;
      while (p > 0 && charBuffer.get(p - 1) != '\n') {
         p--;
      }
      return Math.max(p, 0);
   }

   private boolean isCell(CharBuffer charBuffer, int lineStart, int x, int y) {
      charBuffer.position(lineStart);
      String line = readLine(charBuffer);
      if (line.length() == 0 || (line.charAt(0) != 'C' && line.charAt(0) != 'F')) {
         return false;
      }
      SLKCell cell = new SLKCell(line, null);
      return cell.column == x && cell.row == y;
   }

   private String readLine(CharBuffer charBuffer) {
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

   /**
    * Binary search by character position for a position in the line before a record of the cell.
    * It needs the buffer sorted by column then row, as sortSLKFile writes it. It returns null when
    * the sheet has no such cell.
    */
   public SLKCell getCell(int x, int y) throws IOException {
      SLKCell cell;
      int low = 0;
      int high = buffer.limit() - 1;
      while (low <= high) {
         int pos = (low + high) >>> 1;
         buffer.position(pos);
         cell = findNextCell(buffer);
         if (cell.column == x && cell.row == y) {
            // Move backward a line at a time to the first record of the target X/Y.
            int line = previousLineStart(buffer, buffer.position());
            int previous;
            while (line > 0 && isCell(buffer, previous = previousLineStart(buffer, line), x, y)) {
               line = previous;
            }
            // Now read forward from it, line by line.
            buffer.position(line);
            cell = new SLKCell(readLine(buffer), null);
            Object value = null;
            SLKStream.SLKFormat format = new SLKStream.SLKFormat();
            // Records for one cell are merged, with the last non-null value and the last format
            // winning. The default format is used if none is found.
            while (cell.column == x && cell.row == y) {
               // Look for the final value and final formatting.
               if (cell.value != null) {
                  value = cell.value;
               }
               if (cell.format != null) {
                  format = cell.format;
               }
               // The records end at the first line of another cell, or at the closing E.
               int next = buffer.position();
               if (!isCell(buffer, next, x, y)) {
                  break;
               }
               buffer.position(next);
               cell = new SLKCell(readLine(buffer), null);
            }
            return new SLKCell(x, y, value, format, null, null);
         }
         else if (cell.column < x || (cell.column == x && cell.row < y)) {
            low = pos + 1;
         }
         else {
            high = pos - 1;
         }
      }
      return null;
   }
}
