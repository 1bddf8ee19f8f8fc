package itec.v.elec.engine.global.iso15765;

import com.torriza.vei.gordon.password.PasswordGenerator;

import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.v.elec.engine.EngineFeature;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.feature.RelativeCompressionTestFeature;
import itec.v.elec.engine.global.iso15765.feature.NP600FlashFeature;
import itec.v.elec.engine.global.iso15765.feature.NP600KeyCycleMonitorFeature;
import itec.v.elec.engine.global.iso15765.feature.NP600RelativeCompressionTestFeature;
import itec.v.elec.engine.global.kw2k.KWP2KEngine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The NP600 and NP820 engines: KWP2000 engines on ISO 15765, where the tool has address 0xF1.
 * Some routines need the module in another diagnostic mode, unlocked with the module's password.
 * The password is worked out from the module's serial number, which the engine reads when it is
 * connected; until then the password is neither known nor unknown.
 */
public class NP600Engine extends KWP2KEngine {

	private static final int TOOL = 0xF1;
	private static final byte START_DIAGNOSTIC_SESSION = 0x10, SECURITY_ACCESS = 0x27;
	/** The local identifiers whose values a flash keeps, as read before it: all of them. */
	private static final List<Integer> ADJUSTMENT_LIDS;

	static {
		List<Integer> lids = new ArrayList<Integer>();
		for (int lid = 0; lid < 256; lid++) {
			lids.add(lid);
		}
		ADJUSTMENT_LIDS = Collections.unmodifiableList(lids);
	}

	/** The diagnostic modes: the session asked for and the security level that unlocks it. */
	public enum NP600EngineModes {
		/** End of line, as the manufacturer's tests run in. */
		EOLMODE(0x84, 0x01);

		private final int session;
		private final int securityLevel;

		private NP600EngineModes(int session, int securityLevel) {
			this.session = session;
			this.securityLevel = securityLevel;
		}
	}

	private volatile byte[] password;
	private volatile boolean passwordLookedUp;

	public NP600Engine(EngineType dataEngine) {
		super(dataEngine, TOOL);
	}

	/** Connecting looks up the module's password on the scheduler. */
	@Override
	public synchronized void setBus(Bus bus) {
		super.setBus(bus);
		password = null;
		passwordLookedUp = false;
		if (bus != null) {
			enqueueRequest(asRequest(new Runnable() {
				@Override
				public void run() {
					String serialNumber = getECMSerialNumber();
					password = serialNumber == null ? null : PasswordGenerator.generateTPPassword(
							serialNumber.getBytes(StandardCharsets.US_ASCII), TOOL_SN, null,
							new byte[] { SECURITY_ACCESS, 0x02, 0, 0 }, null);
					passwordLookedUp = true;
				}
			}));
		}
	}

	/** @return true when the module's password is known */
	public boolean havePasswordForECU() {
		return password != null;
	}

	/** @return true when the password was looked up and could not be had */
	public boolean unknownPasswordForECU() {
		return passwordLookedUp && password == null;
	}

	/**
	 * Puts the module in the mode: starts its session, asks the module for a seed and, unless the
	 * seed is 0 (unlocked already), answers with the module's password.
	 *
	 * @return true when the module is in the mode and unlocked
	 */
	public boolean enterEngineModeWithSecurity(NP600EngineModes mode) {
		byte[] key = password;
		if (key == null || !isPositive(smartMsgSendAndWait(new byte[] { START_DIAGNOSTIC_SESSION, (byte) mode.session }))) {
			return false;
		}
		Packet seed = smartMsgSendAndWait(new byte[] { SECURITY_ACCESS, (byte) mode.securityLevel });
		if (!isPositive(seed)) {
			return false;
		}
		if (seed.getLength() >= 6 && seed.get32BigEndian(2) == 0) {
			return true;
		}
		byte[] request = new byte[key.length + 2];
		request[0] = SECURITY_ACCESS;
		request[1] = (byte) (mode.securityLevel + 1);
		System.arraycopy(key, 0, request, 2, key.length);
		return isPositive(smartMsgSendAndWait(request));
	}

	@Override
	public <T extends EngineFeature> T getFeature(Class<T> feature) {
		if (feature == EngineFlashFeature.class) {
			return feature.cast(new NP600FlashFeature(this, new Callable<byte[]>() {
				@Override
				public byte[] call() {
					byte[] key = password;
					if (key == null) {
						throw new IllegalStateException("The module's password is not known.");
					}
					return key.clone();
				}
			}, ADJUSTMENT_LIDS));
		}
		if (feature == KeyCycleMonitorFeature.class) {
			return feature.cast(new NP600KeyCycleMonitorFeature(this));
		}
		if (feature == RelativeCompressionTestFeature.class) {
			return feature.cast(new NP600RelativeCompressionTestFeature(this));
		}
		return super.getFeature(feature);
	}
}
