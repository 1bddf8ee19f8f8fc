/*
 * Immutable answer handed to request listeners. Only code 0 counts as success, so -1 and every
 * module error code count as failure.
 */
package itec.v.elec.engine.nav;

import com.torriza.vei.vehicle.SResponse;

/**
 * A control module's answer to a command: its return code (0 for success, -1 for no answer) and
 * the text for the user.
 */
public class TorrizaResponse implements SResponse {

	private final int code;
	private final String message;

	public TorrizaResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public boolean isSuccess() {
		return code == 0;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Prints as the code, a colon and the message, e.g. "-1: " followed by the text.
		return code + ": " + message;
	}
}
