/*
 * Checks SLKReader's splitting of one SYLK record into keyed fields, SLKIterator's handling of a
 * final line with no newline, and SLKReader.getCell lookups over one small sheet.
 */
package itec.blue;

import static org.junit.Assert.assertEquals;

import java.nio.CharBuffer;

import org.junit.Test;

/** Reading back what SLKStream writes: escaped separators, the last line and the last cell. */
public class SLKReaderTest {

	/**
	 * Three C records and a closing E with no newline after it: the first cell's K value holds a
	 * doubled semicolon inside quotes and is followed by an E field, so getCell(1, 1) must stop
	 * the value at the right separator.
	 */
	private static final String SHEET = "ID;PBLUE\nC;X1;Y1;K\"a;;b\";E\nC;X1;Y2;K\"c\"\nC;X2;Y1;K7\nE";

	@Test
	public void fieldsAfterAnEscapedSeparatorKeepTheirKeys() {
		// The doubled ";;" inside the quotes stays in the K value as one semicolon with its quotes
		// kept, and the X and Y fields after it still split under their own keys.
		assertEquals("\"a;b\"", SLKReader.fasterSplit("C;K\"a;;b\";X3;Y4").get('K'));
		assertEquals("4", SLKReader.fasterSplit("C;K\"a;;b\";X3;Y4").get('Y'));
		// A trailing separator adds no empty field and leaves the quoted value whole.
		assertEquals("\"x\"", SLKReader.fasterSplit("C;K\"x\";").get('K'));
	}

	@Test
	public void theLastLineKeepsItsLastCharacter() throws Exception {
		SLKCell last = null;
		// The second line has no newline after it, so 34.0 rather than 3.0 shows its last digit
		// was read.
		for (SLKIterator i = new SLKIterator(CharBuffer.wrap("C;X1;Y1;K12\nC;X1;Y2;K34")); i.hasNext();)
			last = i.next();
		assertEquals(34.0, last.value);
	}

	@Test
	public void everyCellIsFoundByOneReader() throws Exception {
		SLKReader reader = new SLKReader(CharBuffer.wrap(SHEET));
		// getCell takes column then row, matching X then Y: X2;Y1 holds K7, read back as the
		// number 7.0.
		assertEquals(7.0, reader.getCell(2, 1).value);
		// Unlike fasterSplit, the cell value drops the quotes and collapses ";;" to ";".
		assertEquals("a;b", reader.getCell(1, 1).value);
		assertEquals("c", reader.getCell(1, 2).value);
		// A position with no record gives null rather than an empty cell.
		assertEquals(null, reader.getCell(3, 3));
	}
}
