/*
 * Builds the table model over a constant parameter in row 0 and an editable one in row 1, then
 * checks which cells accept edits and that setValueAt writes the value and marks the parameter
 * dirty.
 */
package itec.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import itec.v.elec.engine.nav.odx.ODXDParameter;
import itec.v.elec.engine.nav.odx.SODXSParameter;

import java.util.Arrays;

import org.junit.Test;

/** Only values of parameters that are not constants can be edited; an edit sets the value. */
public class SODXSParameterTableModelTest {

	@Test
	public void editsValuesThatAreNotConstants() {
		// The constant parameter passes true as its last argument; the other parameter passes
		// false.
		SODXSParameter constant = new SODXSParameter(new ODXDParameter(1, "Part number", null, null, true));
		SODXSParameter idle = new SODXSParameter(new ODXDParameter(2, "Idle speed", null, null, false));
		SODXSParameterTableModel model = new SODXSParameterTableModel(Arrays.asList(constant, idle));
		// Column 1 holds the value and column 0 the name.
		int value = 1;
		assertFalse(model.isCellEditable(0, value));
		assertFalse("names are not edited", model.isCellEditable(1, 0));
		assertTrue(model.isCellEditable(1, value));
		// Row 1 is the non-constant parameter, so the edit must reach idle.
		model.setValueAt(750L, 1, value);
		assertEquals(750L, idle.getValue());
		assertTrue(idle.isDirty());
	}
}
