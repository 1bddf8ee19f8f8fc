/*
 * Runs one PP read for a TorrizaParameter over the engine's bus and writes the result back into
 * it: the value through updateValue, or the tattle tale through setTattleTale. execute turns the
 * module's return code into a TorrizaResponse, marks the parameter's read error, and reads once
 * more inside program mode when the module asks for that. Whatever happens, the parameter's
 * pending flag is cleared and the listeners are told.
 */
package itec.v.elec.engine.nav;

import com.torriza.vei.vehicle.elec.SParameter;

import itec.util.adapter.Packet;
import itec.v.ValueInfo;

import java.util.Arrays;
import java.util.Collections;

/**
 * Reads a parameter's value, or its tattle tale, from the control module with a PP read of its
 * block and level. Every answer also carries the module's total tattle tales.
 */
public class TorrizaParameterReadRequest extends TorrizaEngineRequest {

	/** The answer of a module that reads the block only in program mode. */
	private static final int NOT_IN_PROGRAM_MODE = 9;

	private final TorrizaParameter parameter;
	private final boolean tattleTale;
	private final int timeout;
	private final int tries;

	/**
	 * @param parameter a parameter of a Torriza engine
	 * @param tattleTale whether to read the tattle tale instead of the value
	 * @param timeout how long each try waits for the answer, in ms
	 */
	public TorrizaParameterReadRequest(SParameter parameter, boolean tattleTale, int timeout, int tries) {
		// The cast throws ClassCastException for any parameter that is not a TorrizaParameter.
		this.parameter = (TorrizaParameter) parameter;
		this.tattleTale = tattleTale;
		this.timeout = timeout;
		this.tries = tries;
	}

	/**
	 * A module that says the parameter's level does not exist (codes 5, 6, 10 and 11) loses the
	 * parameter; one that reads the block only in program mode (code 9) is put in it for the read.
	 */
	@Override
	public void execute() {
		TorrizaEngineImpl engine = parameter.getEngine();
		TorrizaResponse response = null;
		try {
			int code = read(engine);
			if (code == NOT_IN_PROGRAM_MODE && engine.startPPProgMode(parameter.getBlock())) {
				code = read(engine);
				// Program mode is ended only after a successful start, and the second read's code
				// replaces the first.
				engine.endPPProgMode();
			}
			response = new TorrizaResponse(code, TorrizaEngine.getPPMessage(code));
			parameter.setReadError(code != 0);
			parameter.setReadErrorMessage(code == 0 ? null : response.getMessage());
			if (code == 5 || code == 6 || code == 10 || code == 11) {
				engine.removeParameter(parameter);
			}
		} finally {
			parameter.readDone(tattleTale);
			// An exception thrown before the response is built gives the listeners an empty list.
			notifyListeners(response == null ? Collections.<TorrizaResponse>emptyList() : Collections.singletonList(response));
		}
	}

	private int read(TorrizaEngineImpl engine) {
		TorrizaEngine.EnginePacket request = engine.createParameterRequestPacket(parameter, tattleTale);
		Packet answer = engine.sendAndWait(request, request.getFilter(), timeout, tries);
		if (answer == null) {
			// -1 means no answer came after all tries, which matches TorrizaResponse's code for no
			// answer.
			return -1;
		}
		int code = engine.getReturnCode(answer);
		if (code == 0) {
			engine.getTotalTattleTales(answer);
			byte[] value = engine.getValue(answer);
			if (tattleTale) {
				// Two bytes are read low byte first, so 0x34 then 0x12 give 0x1234 = 4660; fewer
				// than two give -1, unknown.
				parameter.setTattleTale(value.length < 2 ? -1 : (value[0] & 0xFF) | (value[1] & 0xFF) << 8);
			} else {
				// a short answer is read as if filled out with zeros
				ValueInfo valueInfo = parameter.getValueInfo();
				// Arrays.copyOf pads with zeros, so a 20-bit value answered with 2 bytes is read
				// from 3 bytes; a longer answer is kept whole.
				byte[] bytes = Arrays.copyOf(value, Math.max(value.length, (valueInfo.getLength() + 7) / 8));
				parameter.updateValue(valueInfo.unmarshalRaw(bytes, 0));
			}
		}
		return code;
	}
}
