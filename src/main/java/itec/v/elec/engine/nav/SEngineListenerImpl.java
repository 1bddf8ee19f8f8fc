/*
 * Gives every SEngine.Listener callback an empty body, so a subclass overrides only the events it
 * handles. The engine calls stateRefreshed about once a second while connected.
 */
package itec.v.elec.engine.nav;

import com.torriza.vei.vehicle.elec.SFault;
import com.torriza.vei.vehicle.elec.SParameter;

import itec.v.elec.engine.SEngine;

import java.util.Collection;

/**
 * An engine listener that does nothing; extend it to hear only some of the events.
 */
public class SEngineListenerImpl implements SEngine.Listener {

	@Override
	public void cancelingEngineTest(boolean current) {
	}

	@Override
	public void parameterRemoved(SParameter parameter) {
	}

	@Override
	public void updateFaults(Collection<? extends SFault> faults) {
	}

	@Override
	public void stateRefreshed() {
	}
}
