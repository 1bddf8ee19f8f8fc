/*
 * Reads faults.xml with JAXB and checks the descriptions of the fault for SPN 3482. The arguments
 * 61 and 4 give a more specific text than 0x00 and 4, and 61 with 7 gives none.
 */
package com.torriza.vei.fault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.xml.bind.JAXB;

import org.junit.Test;

public class FaultListTest {

	@Test
	public void faultsXmlGivesTheMostSpecificDescription() {
		FaultList list = JAXB.unmarshal(FaultList.class.getResourceAsStream("faults.xml"), FaultList.class);
		J1939DataFault actuator = null;
		// The last fault with SPN 3482 is kept; if there were none, actuator would stay null and
		// the next line would fail.
		for (J1939DataFault f : list.getFault())
			if (f.getSpn() == 3482) actuator = f;
		assertEquals("Aftertreatment 1 Fuel Enable Actuator", actuator.getName());
		assertEquals("Aftertreatment fuel enable actuator circuit voltage below normal", actuator.getFaultDescription(0x00, 4).getMessage());
		assertEquals("Exhaust emission controller: fuel enable actuator circuit shorted to ground", actuator.getFaultDescription(61, 4).getMessage());
		assertNull(actuator.getFaultDescription(61, 7));
	}
}
