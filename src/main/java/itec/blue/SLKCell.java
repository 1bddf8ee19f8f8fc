/*
 * One SLK record: its column and row, a value, an optional format, the raw line, and comment text
 * for comment lines. A record is either given directly or parsed from a line, and X or Y fields
 * that the line omits are taken from the previous cell. Cells order by column, then row.
 */
package itec.blue;

import java.util.Map;

public class SLKCell implements Comparable<SLKCell> {

   public final int column;
   public final int row;

   public final Object value;
   public final SLKStream.SLKFormat format;

   public final String raw;
   public final String comment;

   public SLKCell(int x, int y, Object value, SLKStream.SLKFormat format, String raw,
                  String comment) {
      this.column = x;
      this.row = y;
      this.value = value;
      this.format = format;
      this.raw = raw;
      this.comment = comment;
   }

   public SLKCell(String line, SLKCell old) {
      // Lines starting ";;" become comments at column 0, row 0; they keep the previous cell's
      // format, and their value is 0, not null.
      if (line.startsWith(";;")) {
         this.column = 0;
         this.row = 0;
         this.value = 0;
         this.format = old != null ? old.format : null;
         this.raw = line;
         this.comment = line.substring(2, line.length());
      }
      else {
         Map<Character, String> fields = SLKReader.fasterSplit(line);

         try {
            // A missing X or Y is taken from old, or 0 without one. For example, "C;Y3;X2;K5"
            // gives column 2, row 3, value 5.0, and a following "C;X4;K\"a\"" gives column 4, row
            // 3, value a.
            this.column = fields.containsKey('X') ? Integer.parseInt(fields.get('X')) : (old != null ? old.column : 0);
            this.row = fields.containsKey('Y') ? Integer.parseInt(fields.get('Y')) : (old != null ? old.row : 0);

            // Only F records carry a format; C records keep null here.
            this.format = line.charAt(0) == 'F' ? new SLKStream.SLKFormat(fields.get('F')) : null;

            this.raw = line;
            this.comment = null;

            // Only C records with a K field get a value: a quoted K is unquoted, anything else
            // must parse as a double.
            String tempV = (line.charAt(0) == 'C') ? fields.get('K') : null;
            if (tempV == null) {
               this.value = tempV;
            }
            else if (tempV.startsWith("\"") && tempV.endsWith("\"")) {
               this.value = tempV.substring(1, tempV.length() - 1);
            }
            else {
               this.value = Double.parseDouble(tempV);
            }
         }
         catch (NumberFormatException e) {
            // A malformed X, Y or K number is rethrown with the offending line in the message.
            throw new RuntimeException("Failed to parse SLK Record: " + line, e);
         }
      }
   }

   @Override
   public int compareTo(SLKCell that) {
      // Negative when this cell's column is smaller, or when the columns are equal and its row is
      // smaller.
      int delta = this.column - that.column;
      return delta == 0 ? this.row - that.row : delta;
   }


   public boolean isComment() {
      return this.comment != null;
   }


   @Override
   public String toString() {
      String v = value == null ? " Comment = " + comment : " Value = " + value;
      String cellString = "X = " + column + " Y = " + row + v;
      return cellString;
   }
}
