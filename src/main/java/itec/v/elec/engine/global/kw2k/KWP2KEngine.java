package itec.v.elec.engine.global.kw2k;

import itec.util.adapter.Bus;
import itec.util.adapter.ISO15765Translator;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.SAEString;
import itec.v.elec.engine.EngineFeature;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.global.IGlobalEngine;
import itec.v.elec.engine.nav.j1939.J1939EngineImpl;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * An engine whose module, at address 0, speaks KWP2000 on ISO 15765 (PGN 0xDA00) besides J1939.
 * Its signals and faults come on J1939 as those of any J1939 engine; its identification, its
 * tests and its flashing go in KWP2000 requests. Work that talks KWP2000 runs on the engine's
 * scheduler, one piece at a time, so two conversations with the module never mix.
 */
public class KWP2KEngine extends J1939EngineImpl implements IGlobalEngine {

	private static final Logger log = Logger.getLogger(KWP2KEngine.class);

	private static final int MODULE = 0x00;
	/** The tool's ISO 15765 address, unless the engine names another. */
	private static final int TOOL = 0xFA;
	/** How long an answer may take, and how long a "response pending" answer extends that, in ms. */
	private static final int ANSWER_TIMEOUT = 3000, PENDING_TIMEOUT = 3100, MAX_PENDING = 120;
	/** A busy module (negative answer 0x21) is asked again after BUSY_DELAY ms, at most MAX_BUSY times. */
	private static final int BUSY = 0x21, BUSY_DELAY = 10, MAX_BUSY = 100;
	private static final byte ECU_IDENTIFICATION = 0x1A, ECU_RESET = 0x11, TESTER_PRESENT = 0x3E;
	/** readECUIdentification options: the module's serial number and its software number. */
	protected static final int SERIAL_NUMBER = 0x8C, SOFTWARE_NUMBER = 0x94;

	private final int toolAddress;

	public KWP2KEngine(EngineType dataEngine) {
		this(dataEngine, TOOL);
	}

	protected KWP2KEngine(EngineType dataEngine, int toolAddress) {
		super(dataEngine);
		this.toolAddress = toolAddress;
	}

	/**
	 * Sends one KWP2000 request to the module and waits for its answer, asking again while the
	 * module answers that it is busy.
	 *
	 * @return the answer, positive or negative, or null when none came or the engine is not
	 *         connected
	 */
	public Packet smartMsgSendAndWait(byte[] message) {
		Bus bus = getBus();
		if (bus == null) {
			return null;
		}
		ISO15765Translator translator = new ISO15765Translator(bus, MODULE, toolAddress, PENDING_TIMEOUT, MAX_PENDING);
		Packet request = PacketImpl.newKWP2000(false, toolAddress, MODULE, 0L, message);
		Packet answer = translator.sendAndWait(request, ANSWER_TIMEOUT);
		for (int tries = 1; isNegative(answer, BUSY) && tries < MAX_BUSY; tries++) {
			sleep(BUSY_DELAY);
			answer = translator.sendAndWait(request, ANSWER_TIMEOUT);
		}
		return answer;
	}

	/** @return true when the answer came and is negative with this code */
	private static boolean isNegative(Packet answer, int code) {
		return answer != null && answer.getLength() >= 3 && answer.get8(0) == 0x7F && answer.get8(2) == code;
	}

	/** @return true when the answer came and is positive */
	protected static boolean isPositive(Packet answer) {
		return answer != null && answer.getLength() > 0 && answer.get8(0) != 0x7F;
	}

	protected static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs the work on the engine's scheduler and returns when it has run; called from the
	 * scheduler, it runs the work at once.
	 */
	public void runInsideScheduler(Runnable work) {
		requestAndWait(asRequest(work), Integer.MAX_VALUE);
	}

	/**
	 * Reads an identification of the module on the scheduler.
	 *
	 * @return its text, or null when the module gives none
	 */
	protected String readIdentification(final int option) {
		final AtomicReference<String> text = new AtomicReference<String>();
		runInsideScheduler(new Runnable() {
			@Override
			public void run() {
				Packet answer = smartMsgSendAndWait(new byte[] { ECU_IDENTIFICATION, (byte) option });
				if (isPositive(answer) && answer.getLength() > 2) {
					text.set(SAEString.filter(new String(answer.getData(2, answer.getLength() - 2), StandardCharsets.ISO_8859_1))
							.trim());
				}
			}
		});
		log.debug("Identification " + option + ": " + text.get());
		return text.get();
	}

	/** @return the software number of the calibration in the module, or null */
	public String getCalVersion() {
		return readIdentification(SOFTWARE_NUMBER);
	}

	/** @return the calibration's software number */
	@Override
	public String getSoftwareID() {
		return getCalVersion();
	}

	/** @return the module's serial number, or null */
	@Override
	public String getECMSerialNumber() {
		return readIdentification(SERIAL_NUMBER);
	}

	/**
	 * Resets the module (ecuReset, power on).
	 *
	 * @return true when the module took the reset
	 */
	public boolean resetEngineController() {
		final boolean[] reset = new boolean[1];
		runInsideScheduler(new Runnable() {
			@Override
			public void run() {
				reset[0] = isPositive(smartMsgSendAndWait(new byte[] { ECU_RESET, 0x01 }));
			}
		});
		return reset[0];
	}

	/**
	 * The key monitor finds the key on while the module answers testerPresent. It asks the
	 * module directly, not on the scheduler, as a flash running there waits for the key.
	 */
	@Override
	public <T extends EngineFeature> T getFeature(Class<T> feature) {
		if (feature == KeyCycleMonitorFeature.class) {
			return feature.cast(new KeyCycleMonitorFeature() {
				@Override
				public boolean isKeyOn() {
					return smartMsgSendAndWait(new byte[] { TESTER_PRESENT, 0x01 }) != null;
				}
			});
		}
		return super.getFeature(feature);
	}
}
