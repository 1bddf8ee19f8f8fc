/*
 * Builds a SYLK text spreadsheet by writing one record per line through a PrintWriter. The
 * constructor writes the ID record at once, and every format and print call then appends its
 * record in call order; close must come last, to write the E record and push the buffered text to
 * the stream. SLKFormat only gathers settings, and format turns them into an F record. The
 * pictures and fonts lists are shared state that remembers which P records have gone out, so each
 * picture or font is written once, before the first F record that uses it, and later records refer
 * to it by its position.
 */
package itec.blue;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a SYLK spreadsheet: an ID record, then format (F) and cell (C) records in the order they
 * are given, with the picture (P;P) and font (P;E) records they need written before first use,
 * and a closing E record. Columns (X) and rows (Y) count from 1.
 */
public class SLKStream {

   /** The number format of a cell, by its SYLK letter. */
   public enum FormatType {
      /**
       * The letter of each constant is what goes into the F field of a format record and what the
       * string constructor of SLKFormat matches against.
       */
      DEFAULT('D'), CURRENCY('C'), EXPONENT('E'), FIXED('F'), GENERAL('G'), INTEGER('I'), PERCENT('%');

      final char code;

      private FormatType(char code) {
         this.code = code;
      }
   }

   /** The alignment of a cell, by its SYLK letter. */
   public enum Alignment {
      DEFAULT('D'), CENTER('C'), GENERAL('G'), LEFT('L'), RIGHT('R');

      final char code;

      private Alignment(char code) {
         this.code = code;
      }
   }

   /** Font colours, by their index in the spreadsheet's palette. */
   public enum FontColor {
      /**
       * The index is written as the L part of a font record.
       */
      BLACK(0), WHITE(1), RED(2), GREEN(3), BLUE(4), YELLOW(5);

      final int index;

      private FontColor(int index) {
         this.index = index;
      }
   }

   /** The short name of FormatType. */
   public static final class c {
      public static final FormatType DEFAULT = FormatType.DEFAULT;
      public static final FormatType CURRENCY = FormatType.CURRENCY;
      public static final FormatType EXPONENT = FormatType.EXPONENT;
      public static final FormatType FIXED = FormatType.FIXED;
      public static final FormatType GENERAL = FormatType.GENERAL;
      public static final FormatType INTEGER = FormatType.INTEGER;
      public static final FormatType PERCENT = FormatType.PERCENT;

      private c() {
      }
   }

   /** The short name of Alignment. */
   public static final class a {
      public static final Alignment DEFAULT = Alignment.DEFAULT;
      public static final Alignment CENTER = Alignment.CENTER;
      public static final Alignment GENERAL = Alignment.GENERAL;
      public static final Alignment LEFT = Alignment.LEFT;
      public static final Alignment RIGHT = Alignment.RIGHT;

      private a() {
      }
   }

   /**
    * The format of a cell or of a run of columns. Each setter returns the format, so they chain:
    * new SLKFormat().bold().set(FormatType.FIXED, 2, Alignment.RIGHT).
    */
   public static class SLKFormat {
      private FormatType type;
      private int digits;
      private Alignment alignment = Alignment.DEFAULT;
      /**
       * Bold adds D and shaded adds S to the S field of the format record.
       */
      private boolean bold, shaded, commas;
      /**
       * Zero means no size was set; the font then uses 10 points, and only if a colour was set.
       */
      private int size;
      private FontColor color;
      /**
       * A width of 0 means no W field is written, so the column range is ignored.
       */
      private int firstColumn, lastColumn, width;

      public SLKFormat() {
      }

      /**
       * Reads the F field of a format record, such as "F2R": type letter, digits, alignment.
       */
      public SLKFormat(String field) {
         // Text shorter than three characters, or null, leaves type null, alignment DEFAULT and
         // digits 0.
         if (field != null && field.length() >= 3) {
            // A first letter that matches no code leaves type null. Codes are distinct, so at most
            // one constant matches.
            for (FormatType t : FormatType.values()) {
               if (t.code == field.charAt(0)) {
                  type = t;
               }
            }
            for (Alignment al : Alignment.values()) {
               if (al.code == field.charAt(field.length() - 1)) {
                  alignment = al;
               }
            }
            // Everything between the first and last characters is the digit count: "F2R" gives
            // substring(1, 2), which is "2". A middle part that is not a number throws
            // NumberFormatException.
            digits = Integer.parseInt(field.substring(1, field.length() - 1));
         }
      }

      public SLKFormat set(FormatType type, int digits, Alignment alignment) {
         this.type = type;
         this.digits = digits;
         this.alignment = alignment;
         return this;
      }

      public SLKFormat bold() {
         bold = true;
         return this;
      }

      public SLKFormat shaded() {
         shaded = true;
         return this;
      }

      /** Numbers get thousands separators. */
      public SLKFormat commas() {
         commas = true;
         return this;
      }

      /** The font size in points. */
      public SLKFormat size(int points) {
         size = points;
         return this;
      }

      public SLKFormat color(FontColor color) {
         this.color = color;
         return this;
      }

      /** Columns first to last are width characters wide. */
      public SLKFormat width(int first, int last, int width) {
         firstColumn = first;
         lastColumn = last;
         this.width = width;
         return this;
      }

      public FormatType getType() {
         return type;
      }

      public int getDigits() {
         return digits;
      }

      public Alignment getAlignment() {
         return alignment;
      }

      /**
       * Two digits with commas give "#,##0.00", and without commas "0.00". Zero digits give "0"
       * with no point. format writes a picture only when commas is set.
       */
      private String picture() {
         StringBuilder p = new StringBuilder(commas ? "#,##0" : "0");
         if (digits > 0) {
            p.append('.');
            for (int i = 0; i < digits; i++) {
               p.append('0');
            }
         }
         return p.toString();
      }

      private String font() {
         // Sizes are written in twentieths of a point, so 12 points gives M240. A colour with no
         // size, such as RED, gives "EArial;M200;L2". It returns null when neither is set, so no
         // font record is made.
         return size > 0 || color != null ? "EArial;M" + (size > 0 ? size : 10) * 20 + ";L" + (color == null ? 0 : color.index) : null;
      }
   }

   private final PrintWriter out;
   /**
    * A picture's position in this list is the number its P field refers to.
    */
   private final List<String> pictures = new ArrayList<String>();
   /**
    * A font's position in this list, plus one, is the number its M style refers to.
    */
   private final List<String> fonts = new ArrayList<String>();

   public SLKStream(OutputStream out) {
      // println does not flush this writer, so records reach the stream only when the buffer fills
      // or close is called.
      this.out = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
      this.out.println("ID;PBLUE");
   }

   /** Writes the format of cell x, y, or the column widths the format gives. */
   public void format(int x, int y, SLKFormat f) {
      StringBuilder r = new StringBuilder("F");
      // width(1, 3, 12) adds ";W1 3 12".
      if (f.width > 0) {
         r.append(";W").append(f.firstColumn).append(' ').append(f.lastColumn).append(' ').append(f.width);
      }
      if (f.type != null) {
         // index runs while r is still being built, so a new picture's P;P record is printed
         // before this F record.
         if (f.commas) {
            r.append(";P").append(index(pictures, f.picture(), "P;P"));
         }
         // FIXED with 2 digits and RIGHT adds ";FF2R".
         r.append(";F").append(f.type.code).append(f.digits).append(f.alignment.code);
      }
      StringBuilder style = new StringBuilder();
      if (f.bold) {
         style.append('D');
      }
      if (f.shaded) {
         style.append('S');
      }
      String font = f.font();
      if (font != null) {
         // Font references start at 1, so the first font written is referenced as M1.
         style.append('M').append(index(fonts, font, "P;") + 1);
      }
      if (style.length() > 0) {
         r.append(";S").append(style);
      }
      // When nothing was added beyond "F" no record is written, so an empty format has no effect.
      // A bold-only format at 1, 5 writes "F;SD;X1;Y5".
      if (r.length() > 1) {
         out.println(r.append(";X").append(x).append(";Y").append(y));
      }
   }

   /** The index of the record in the table, writing it on first use. */
   private int index(List<String> table, String record, String prefix) {
      // indexOf compares strings with equals, so identical pictures or fonts share one record.
      int i = table.indexOf(record);
      if (i < 0) {
         table.add(record);
         out.println(prefix + record);
         i = table.size() - 1;
      }
      return i;
   }

   /** Writes value into cell x, y: numbers as numbers, anything else as text. Null writes nothing. */
   public void print(int x, int y, Object value) {
      if (value == null) {
         return;
      }
      // Only Number instances are unquoted, so text that looks like a number stays text.
      // Semicolons are doubled and double quotes become single quotes: a;"b" is written as
      // "a;;'b'".
      String k = value instanceof Number ? value.toString()
            : "\"" + value.toString().replace(";", ";;").replace("\"", "'") + "\"";
      out.println("C;X" + x + ";Y" + y + ";K" + k);
   }

   /** Writes the closing record and closes the stream. */
   public void close() {
      out.println("E");
      out.close();
   }
}
