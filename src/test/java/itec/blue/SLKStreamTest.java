/*
 * Writes a 30-row sheet with per-cell formats through SLKStream, sorts the file with
 * SLKReader.sortSLKFile, and reads every record back with SLKIterator into a map keyed
 * "column,row". Values and one number format are checked from that map, then one record is looked
 * up again through SLKReader.getCell.
 */
package itec.blue;

import static org.junit.Assert.assertEquals;

import itec.blue.SLKStream.Alignment;
import itec.blue.SLKStream.FormatType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A sheet written by SLKStream is sorted and read back by SLKReader. */
public class SLKStreamTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writtenCellsAndFormatsReadBack() throws Exception {
		File f = tmp.newFile("sheet.slk");
		SLKStream sylk = new SLKStream(new FileOutputStream(f));
		sylk.format(1, 1, new SLKStream.SLKFormat().width(1, 1, 10));
		for (int y = 1; y <= 30; y++) {
			sylk.print(1, y, "row " + y);
			// Every cell in column 2 gets its own format before its value, which is why one
			// position can appear in more than one record.
			sylk.format(2, y, new SLKStream.SLKFormat().set(SLKStream.c.FIXED, 2, SLKStream.a.RIGHT).commas());
			// The value is y * 1.5, so row 12 holds 18.0, the number checked below.
			sylk.print(2, y, y * 1.5);
		}
		sylk.format(3, 2, new SLKStream.SLKFormat().bold().size(16).color(SLKStream.FontColor.RED));
		sylk.print(3, 2, "title");
		sylk.close();

		String sorted = new String(Files.readAllBytes(SLKReader.sortSLKFile(f).toPath()), StandardCharsets.UTF_8);
		Map<String, SLKCell> cells = new HashMap<String, SLKCell>();
		for (SLKIterator i = new SLKIterator(CharBuffer.wrap(sorted)); i.hasNext();) {
			SLKCell c = i.next();
			String key = c.column + "," + c.row;
			// A record without a value never replaces a value already stored for the same
			// position, so the position keeps its value whatever order its records come in.
			cells.put(key, c.value == null && cells.containsKey(key) ? cells.get(key) : c);
			// Records carrying a format are also kept under key + "f", since a later value record
			// at the same key can replace the one that held the format.
			if (c.format != null)
				cells.put(key + "f", c);
		}
		assertEquals("row 7", cells.get("1,7").value);
		assertEquals(18.0, cells.get("2,12").value);
		SLKStream.SLKFormat number = cells.get("2,12f").format;
		assertEquals(FormatType.FIXED, number.getType());
		assertEquals(2, number.getDigits());
		assertEquals(Alignment.RIGHT, number.getAlignment());
		assertEquals("title", cells.get("3,2").value);

		// the cell that getCell's first probe lands on is found with its value
		int probe = sorted.indexOf('\n', sorted.length() / 2) + 1;
		// Parsed with a null format only to learn the column and row of that line.
		SLKCell hit = new SLKCell(sorted.substring(probe, sorted.indexOf('\n', probe)), null);
		SLKCell found = new SLKReader(CharBuffer.wrap(sorted)).getCell(hit.column, hit.row);
		// The expected value comes from the merged map, so the check still holds if the line
		// probed carries only a format and no value.
		assertEquals(cells.get(hit.column + "," + hit.row).value, found.value);
	}
}
