/*
 * Builds the table model over the engine's parameters with only 16001 watched and shown, then
 * counts the table events raised when a hidden parameter and the shown one change.
 */
package itec.blue;

import static org.junit.Assert.assertEquals;

import com.torriza.vei.vehicle.elec.SParameter;

import itec.denim.DataAccess;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.nav.j1939.J1939EngineImpl;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.Test;

/** Only the rows shown hear of their parameters' changes. */
public class SParameterTableModelTest {

	@Test
	public void aParameterNotShownUpdatesNoRow() throws Exception {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		J1939EngineImpl engine = new J1939EngineImpl(EngineType.find(DataAccess.getInstance().getEntityManager(), "j1939SIM"));
		SParameterTableModel model = new SParameterTableModel();
		model.setParameters(engine, engine.getParameters());
		model.setWatched(16001, true);
		model.setOnlyShowWatched(true);
		// Drains events queued during setup, so they reach the model before the listener is
		// attached and aren't counted.
		SwingUtilities.invokeAndWait(() -> {
		});
		List<TableModelEvent> events = new ArrayList<TableModelEvent>();
		model.addTableModelListener(events::add);
		SParameter watched = engine.getSParameterById(16001);
		// 20001 is not watched, so this change must not raise an event for any row shown.
		engine.getSParameterById(20001).setValue(5L);
		watched.setValue(7L);
		// Lets the events posted by the two setValue calls reach the listener before they are
		// counted.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(4, events.size());
		// Every event names row 0, the only row shown.
		for (TableModelEvent e : events)
			assertEquals(0, e.getFirstRow());
	}
}
