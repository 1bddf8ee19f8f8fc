/*
 * Holds program-wide data that no engine definition carries: two doser control unit tests and a
 * lookup of units by name. Loading the class runs the static initializer, which registers
 * doserEngine with BlueConsumerManager. After that, each engine the manager hands over is passed
 * to every doser task, so the tasks act on the engine last handed over.
 */
package itec.v.data;

import com.torriza.vei.vehicle.uom.IUnit;

import itec.blue.BlueConsumerManager;
import itec.blue.SEngineConsumer;
import itec.denim.DataAccess;
import itec.denim.Unit;
import itec.v.elec.STask;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.nav.j1939.tasks.J1939SEngineActuatorTst;
import itec.v.elec.engine.nav.j1939.tasks.J1939SEngineActuatorTst.ControlType;

/**
 * The data of the program that no engine definition holds: the tests of the doser control unit,
 * which every J1939 engine with one runs the same, and the units of measure by name.
 */
public class BlueData {

	/** A task that a menu item runs. */
	public interface EngineTask {
		STask getTask();
	}

	/** The J1939 address of the doser control unit. */
	private static final int DOSER_CONTROL_UNIT = 61;

	/** The doser control unit's tests; they run on the engine the program is connected to. */
	public static final STask[] doserTasks = {
			new J1939SEngineActuatorTst(20, "Doser purge", ControlType.NONE, DOSER_CONTROL_UNIT),
			new J1939SEngineActuatorTst(21, "Doser shutoff valve", ControlType.ONOFF, DOSER_CONTROL_UNIT) };

	/** Hands the connected engine to the doser tests; held here, as the manager holds it weakly. */
	private static final SEngineConsumer doserEngine = new SEngineConsumer() {
		@Override
		public void setEngine(SEngine engine) {
			for (STask task : doserTasks) {
				task.setEngine(engine);
			}
		}
	};

	static {
		// Static initializers run in text order, so doserTasks is filled before the consumer is
		// registered and setEngine always finds the tasks.
		BlueConsumerManager.registerBlueConsumer(doserEngine);
	}

	private BlueData() {
	}

	/** @return the unit of measure of that name, or null when there is none */
	public static IUnit findUnit(String name) {
		// Each call queries through the shared entity manager from DataAccess; nothing is cached
		// here.
		return Unit.find(DataAccess.getInstance().getEntityManager(), name);
	}
}
