/*
 * Looks up the PGN for electronic engine controller 1 and checks its SPNs in their stored order,
 * then the name of SPN 190, and that DM1 has no entry.
 */
package itec.util.j1939;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import itec.util.adapter.j1939.Spn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PgnMapTest {

	@Test
	public void findsTheSpnsOfAPgnInSignalsXml() {
		List<Integer> spns = new ArrayList<Integer>();
		for (Spn spn : PgnMap.getMap().getK(SAE_J1939.ELECTRONIC_ENGINE_CONTROLLER_1_PGN).getSpns())
			spns.add(spn.getId());
		assertEquals(Arrays.asList(899, 512, 513, 190), spns);
		assertEquals("Engine Speed", PgnMap.getSpnMap().getK(190).getName());
		assertNull(PgnMap.getMap().getK(SAE_J1939.DM1_PGN));
	}
}
