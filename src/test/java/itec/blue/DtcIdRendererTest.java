/*
 * Checks DtcId's natural order: ids with null text sort before ones with text, and two null-text
 * ids compare equal whatever their number.
 */
package itec.blue;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** DTC ids sort with the ones that have no id first. */
public class DtcIdRendererTest {

	@Test
	public void idsWithoutTextSortFirst() {
		DtcIdRenderer.DtcId none = new DtcIdRenderer.DtcId(null, 0);
		List<DtcIdRenderer.DtcId> ids = Arrays.asList(new DtcIdRenderer.DtcId("P0101", 0), none, new DtcIdRenderer.DtcId(null, 1));
		ids.sort(null);
		assertEquals("[null, null, P0101]", ids.toString());
		assertEquals(0, none.compareTo(new DtcIdRenderer.DtcId(null, 5)));
	}
}
