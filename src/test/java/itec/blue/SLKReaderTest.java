package itec.blue;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.nio.CharBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading back what SLKStream writes: escaped separators, the last line and the last cell; a sorted sheet. */
public class SLKReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String SHEET = "ID;PBLUE\nC;X1;Y1;K\"a;;b\";E\nC;X1;Y2;K\"c\"\nC;X2;Y1;K7\nE";

	@Test
	public void fieldsAfterAnEscapedSeparatorKeepTheirKeys() {
		assertEquals("\"a;b\"", SLKReader.fasterSplit("C;K\"a;;b\";X3;Y4").get('K'));
		assertEquals("4", SLKReader.fasterSplit("C;K\"a;;b\";X3;Y4").get('Y'));
		assertEquals("\"x\"", SLKReader.fasterSplit("C;K\"x\";").get('K'));
	}

	@Test
	public void theLastLineKeepsItsLastCharacter() throws Exception {
		SLKCell last = null;
		for (SLKIterator i = new SLKIterator(CharBuffer.wrap("C;X1;Y1;K12\nC;X1;Y2;K34")); i.hasNext();)
			last = i.next();
		assertEquals(34.0, last.value);
	}

	@Test
	public void everyCellIsFoundByOneReader() throws Exception {
		SLKReader reader = new SLKReader(CharBuffer.wrap(SHEET));
		assertEquals(7.0, reader.getCell(2, 1).value);
		assertEquals("a;b", reader.getCell(1, 1).value);
		assertEquals("c", reader.getCell(1, 2).value);
		assertEquals(null, reader.getCell(3, 3));
	}

	@Test
	public void cellsThatCarryXOrYOverAreFoundInTheSortedFile() throws Exception {
		File sheet = tmp.newFile("sheet.slk");
		Files.asCharSink(sheet, Charsets.UTF_8).write("ID;PBLUE\nC;Y1;X1;K1\nC;X2;K2\nC;Y2;K3\nE\n");
		SLKReader reader = new SLKReader(Charsets.UTF_8.decode(Files.map(SLKReader.sortSLKFile(sheet))));
		assertEquals(2.0, reader.getCell(2, 1).value);
		assertEquals(3.0, reader.getCell(2, 2).value);
	}
}
