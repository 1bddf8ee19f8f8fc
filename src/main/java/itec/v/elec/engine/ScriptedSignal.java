/*
 * Represents a user-defined signal computed from a script. It reports fixed details of its own: an
 * id derived from the name, the name as its abbreviation and the script as its description. Its
 * owner evaluates the script and sets the value.
 */
package itec.v.elec.engine;

import com.torriza.vei.vehicle.uom.IUnit;

import itec.v.ValueInfo;
import itec.v.elec.engine.feature.ScriptedSignals;
import itec.v.elec.engine.nav.SSignalImpl;

/**
 * A signal a user defines by a script over the engine's other signals. Its owner works the
 * script out and sets the value.
 */
public class ScriptedSignal extends SSignalImpl {

	private final String name;
	private final String script;
	private final IUnit displayUnit;
	/**
	 * A new, default ValueInfo for each signal; the display unit is kept apart and shown through
	 * getDisplayUnit.
	 */
	private final ValueInfo valueInfo = new ValueInfo();

	/**
	 * @param owner the scripted signals this one belongs to; they work the script out
	 */
	public ScriptedSignal(String name, String script, IUnit displayUnit, ScriptedSignals owner) {
		this.name = name;
		this.script = script;
		this.displayUnit = displayUnit;
	}

	/** Scripted signals have no id of their own; the name tells them apart. */
	@Override
	public int getId() {
		// The result always lies between -1000 and -1000999, so it never matches a non-negative
		// id. For a name whose hash code is 1234567, the remainder is 234567 and the id is
		// -235567.
		return -Math.abs(name.hashCode() % 1000000) - 1000;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAbbreviation() {
		return name;
	}

	@Override
	public String getDescription() {
		return script;
	}

	@Override
	public ValueInfo getValueInfo() {
		return valueInfo;
	}

	@Override
	public String getDisplayUnit() {
		return displayUnit == null ? "" : displayUnit.format();
	}

	@Override
	public int getRefreshRate() {
		// Fixed at 1000, whatever the rates of the signals the script reads.
		return 1000;
	}

	@Override
	public boolean isTimedout() {
		// Never reports a timeout, even when the signals its script reads have gone quiet.
		return false;
	}
}
