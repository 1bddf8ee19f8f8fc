package itec.v.elec.engine.feature;

import com.torriza.vei.vehicle.uom.IUnit;

import itec.v.elec.engine.EngineFeature;
import itec.v.elec.engine.ScriptedSignal;

import java.util.List;

/**
 * Signals a user defines by a script over the engine's other signals.
 */
public interface ScriptedSignals extends EngineFeature {

	/** Adds a signal, replacing one of the same name. */
	ScriptedSignal addScriptedSignal(String name, String script, IUnit displayUnit);

	void removeScriptedSignal(String name);

	List<ScriptedSignal> getScriptedSignals();

	/** Runs run once after delay ms, while the signal is still one of these. */
	void schedule(ScriptedSignal signal, int delay, Runnable run);

	/** Stops the runs scheduled. */
	void shutdown();
}
