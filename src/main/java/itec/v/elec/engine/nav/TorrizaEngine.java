/*
 * Holds the programming session state that all buses share: whether the module is in program mode
 * and for which block, when it last answered, its total change count, and the customer passwords.
 * A write first calls delayPPProgCommand, which re-enters program mode if needed and spaces the
 * commands. Then programParameter builds the PP password from the serial numbers, the totals and
 * the command, sends it, and refreshes the totals from a successful answer. Subclasses supply the
 * packet formats and decode the answers.
 */
package itec.v.elec.engine.nav;

import com.torriza.vei.gordon.password.PasswordGenerator;

import itec.util.Messages;
import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.v.StringValidator;
import itec.v.elec.engine.EngineType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The parameter programming (PP) side of a Torriza engine: program mode, the passwords and total
 * tattle tales a write needs, and the command that programs one parameter. Each bus's engine
 * makes the command packets and reads the answers; the return code of an answer is 0 for
 * success, and -1 stands for no answer.
 */
public abstract class TorrizaEngine implements ITorrizaEngine {

	private static final Logger log = Logger.getLogger(TorrizaEngine.class);
	private static final Messages messages = Messages.getMessages(Resources.class);

	/** How long a PP command waits for its answer, in ms, and how often it is sent. */
	protected static final int PP_TIMEOUT = 2000;
	protected static final int PP_TRIES = 3;
	/** The least time between two PP commands, in ms. */
	private static final int PP_COMMAND_GAP = 50;
	/** The PP write command. */
	private static final byte WRITE = 0x77;

	/** The ECM serial number, the engine family rating code (EFRC), written first. */
	private static final int ESN_BLOCK = 0x42, ESN_LEVEL = 1, EFRC_BLOCK = 82, EFRC_LEVEL = 1;

	/** The block the module is in program mode for, or null when it is not. */
	private volatile Integer ppProgModeBlock;
	/** When the module last answered a PP command. */
	private volatile long lstPPModeMsgTime;
	/** The module's count of all parameter changes, or -1 while it is not known. */
	private volatile int totalTattleTale = -1;

	/** Customer passwords to try, newest first; the module refused those in usedPasswords. */
	private final List<String> customerPasswords = new ArrayList<String>();
	/**
	 * Passwords the module refused; setCustomerPassword removes a password from here when the user
	 * enters it again.
	 */
	private final Set<String> usedPasswords = new HashSet<String>();
	/**
	 * The password now in use, already padded. It is null when none was given or every known one
	 * was refused.
	 */
	private String customerPassword;

	/** @return the text for a PP return code. */
	public static String getPPMessage(int code) {
		String key = "TorrizaEngine.pp_code_" + code;
		// For example, code 5 looks up TorrizaEngine.pp_code_5; a code without its own key gets
		// the generic text with the number filled in.
		return messages.contains(key) ? messages.msg(key) : messages.msg("TorrizaEngine.pp_code_unknown", code);
	}

	/**
	 * A PP command; its filter matches the module's answer to it.
	 */
	public abstract static class EnginePacket extends PacketImpl {
		@SuppressWarnings("deprecation")
		public EnginePacket(Protocol protocol, int id, int source, int destination, int priority, byte[] data) {
			super(protocol, id, source, destination, priority, data);
		}

		/**
		 * Passed to sendAndWait, so only the module's answer to this command ends the wait.
		 */
		public abstract Bus.Filter getFilter();
	}

	@Override
	public abstract EngineType getDataEngine();

	@Override
	public abstract TorrizaParameter findSParameter(int block, int level);

	/** Sends the packet and waits for a matching answer; see {@link Bus#sendAndWait}. */
	public abstract Packet sendAndWait(Packet packet, Bus.Filter filter, int timeout, int tries);

	/** @return the command that reads the value, or with tattletale the tattle tale, of a parameter. */
	public abstract EnginePacket createParameterRequestPacket(TorrizaParameter parameter, boolean tattletale);

	/** @return the command that writes the parameter's value with this password. */
	protected abstract EnginePacket createParameterProgrammingPacket(TorrizaParameter parameter, byte[] password);

	/** @return the command that starts or ends program mode. */
	protected abstract EnginePacket getPPProgModePacket(boolean start);

	/**
	 * Reads the PP return code from an answer; 0 means success. Callers use -1 themselves when no
	 * answer came.
	 */
	public abstract int getReturnCode(Packet response);

	/** @return the value an answer to a read carries. */
	public abstract byte[] getValue(Packet response);

	/**
	 * @return the total tattle tales an answer carries, kept through {@link #fixTotalTattleTales}
	 */
	public abstract int getTotalTattleTales(Packet response);

	public boolean startPPProgMode(int block) {
		// Program mode is recorded only on return code 0. No answer gives -1 and leaves the
		// recorded state unchanged.
		boolean started = sendPPProgMode(true) == 0;
		if (started) {
			setInPPProgMode(block, true);
		}
		return started;
	}

	public boolean endPPProgMode() {
		boolean ended = sendPPProgMode(false) == 0;
		// Cleared even when the module did not confirm, so the next delayPPProgCommand sends a
		// fresh start instead of relying on a stale mode.
		setInPPProgMode(null, false);
		return ended;
	}

	private int sendPPProgMode(boolean start) {
		EnginePacket request = getPPProgModePacket(start);
		Packet response = sendAndWait(request, request.getFilter(), PP_TIMEOUT, PP_TRIES);
		if (response == null) {
			return -1;
		}
		// Stamped with the answer's arrival time, so the command gap in delayPPProgCommand counts
		// from here. The block is -1 because this answer concerns no block.
		setLstPPModeMsgTime(-1, response.getSystemTime());
		return getReturnCode(response);
	}

	/**
	 * @param block the block the module is in program mode for; ignored when it leaves the mode
	 */
	protected void setInPPProgMode(Integer block, boolean inMode) {
		// Leaving the mode always stores null, whatever block is passed.
		ppProgModeBlock = inMode ? block : null;
	}

	/**
	 * @param block the block the message was about, or -1
	 * @param time when the module's PP message came
	 */
	protected void setLstPPModeMsgTime(int block, long time) {
		lstPPModeMsgTime = time;
	}

	/**
	 * Waits until the next PP command may be sent, first putting the module back in program mode
	 * for the block if it left it.
	 */
	public void delayPPProgCommand(int block) {
		Integer inMode = ppProgModeBlock;
		// A different block counts as out of mode: if the module is in mode for block 3, a command
		// for block 5 first restarts program mode for 5. The command goes ahead whether or not
		// that start succeeds.
		if (inMode == null || inMode != block) {
			startPPProgMode(block);
		}
		// For example, with the last answer at 1000 ms and now at 1020 ms it sleeps 30 ms; at 50
		// ms or more after the answer there is no wait.
		long sleep = lstPPModeMsgTime + PP_COMMAND_GAP - System.currentTimeMillis();
		if (sleep > 0) {
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns without the full wait, so the caller can
				// notice the interrupt.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Writes the parameter's value. A customer programmable parameter goes with the customer
	 * password, any other with the PP password made from the serial numbers, the total tattle
	 * tales and the command.
	 */
	public TorrizaResponse programParameter(TorrizaParameter parameter, byte[] toolSerialNumber, int totalTattleTales,
			byte[] ecmSerialNumber) {
		byte level = (byte) parameter.getLevel();
		// The totals go low byte first and only their low 16 bits count, so 0x1234 becomes {0x34,
		// 0x12}. The level is passed as both levels, with WRITE as the command and the value bytes
		// being written.
		byte[] password = PasswordGenerator.generatePPPassword(ecmSerialNumber, toolSerialNumber,
				new byte[] { (byte) totalTattleTales, (byte) (totalTattleTales >> 8) }, WRITE, (byte) parameter.getBlock(),
				level, level, parameter.getValueAsBytes());
		EnginePacket request = createParameterProgrammingPacket(parameter, password);
		Packet response = sendAndWait(request, request.getFilter(), PP_TIMEOUT, PP_TRIES);
		// No answer is reported as code -1, which getPPMessage also turns into text.
		int code = response == null ? -1 : getReturnCode(response);
		if (response != null) {
			setLstPPModeMsgTime(parameter.getBlock(), response.getSystemTime());
			// Only a successful answer updates the totals, through getTotalTattleTales, so the
			// next password is built from the module's new count.
			if (code == 0) {
				getTotalTattleTales(response);
			}
		}
		log.debug("Programmed " + parameter + ": " + code);
		return new TorrizaResponse(code, getPPMessage(code));
	}

	/** @return the module's total tattle tales, read from it when they are not known; -1 if unreadable */
	public int getTotalTattleTale() {
		// The read of the ESN with its tattle tale runs directly on this thread, not through the
		// queue. Without an ESN parameter, or without a readable answer, the result stays -1.
		TorrizaParameter esn = getECMSerialNumberParameter();
		if (totalTattleTale < 0 && esn != null) {
			// every answer to a read carries the totals
			new TorrizaParameterReadRequest(esn, true, PP_TIMEOUT, PP_TRIES).execute();
		}
		return totalTattleTale;
	}

	/** Forgets the total tattle tales, so they are read again. */
	public void resetTotalTattleTale() {
		totalTattleTale = -1;
	}

	/**
	 * Keeps the total tattle tales of an answer; 0xFFFF, sent when the module does not report
	 * them, leaves the known total.
	 *
	 * @return the total known
	 */
	protected int fixTotalTattleTales(int totalTattleTales) {
		// For example, 0x10005 keeps 5, while 0x1FFFF masks to 0xFFFF and leaves the known total,
		// which may still be -1.
		if ((totalTattleTales & 0xFFFF) != 0xFFFF) {
			totalTattleTale = totalTattleTales & 0xFFFF;
		}
		return totalTattleTale;
	}

	/**
	 * The ECM serial number parameter at its fixed block and level, or null when the definition
	 * has none.
	 */
	public TorrizaParameter getECMSerialNumberParameter() {
		return findSParameter(ESN_BLOCK, ESN_LEVEL);
	}

	/** @return the ECM serial number read, or null while it is not known. */
	public String getECMSerialNumber() {
		TorrizaParameter esn = getECMSerialNumberParameter();
		Object value = esn == null ? null : esn.getCachedValue();
		// Only the cached value is used and nothing is read from the module; the display form is
		// trimmed of padding.
		return value == null ? null : esn.getValueInfo().rawToDisplayString(value).trim();
	}

	/** @return the ECM serial number as the PP password takes it. */
	public byte[] getECMSerialNumberPassword() {
		// The raw bytes of the current value, not the trimmed display text.
		return getECMSerialNumberParameter().getValueAsBytes();
	}

	/** @return the engine family rating code, which is programmed before the others. */
	public TorrizaParameter getEFRCParameter() {
		return findSParameter(EFRC_BLOCK, EFRC_LEVEL);
	}

	/** @return the order parameters are programmed in: by block, then level. */
	public Comparator<TorrizaParameter> getSpecialOrderParameterComparator() {
		return new Comparator<TorrizaParameter>() {
			@Override
			public int compare(TorrizaParameter a, TorrizaParameter b) {
				int c = Integer.compare(a.getBlock(), b.getBlock());
				// For example, (3, 2) comes before (3, 5), which comes before (4, 0).
				return c != 0 ? c : Integer.compare(a.getLevel(), b.getLevel());
			}
		};
	}

	/**
	 * The tool programs customer programmable parameters with the customer password and only the
	 * others with its own.
	 */
	public boolean isForceProgramming() {
		// Fixed false here; being public and not final, it can be overridden.
		return false;
	}

	/** @return the customer password to try: 8 bytes, or null when none is left. */
	public synchronized byte[] getCustomerPassword() {
		// The ASCII bytes of the padded password.
		return customerPassword == null ? null : customerPassword.getBytes(StandardCharsets.US_ASCII);
	}

	/** The password, up to 8 characters, is filled out with spaces. */
	@Override
	public synchronized void setCustomerPassword(String password) {
		// For example, "ab12" becomes "ab12" followed by four spaces.
		customerPassword = StringValidator.PaddingType.RIGHT_SPACE.pad(password, 8);
		// Removing it first keeps each password in the list only once; adding it at index 0 makes
		// it the first tried.
		customerPasswords.remove(customerPassword);
		customerPasswords.add(0, customerPassword);
		// A password entered again counts as untried, even if the module refused it before.
		usedPasswords.remove(customerPassword);
	}

	/** Records that the module refused the current customer password. */
	public synchronized void markCurrentPasswordAsUsed() {
		// Nothing is recorded when no password is in use.
		if (customerPassword != null) {
			usedPasswords.add(customerPassword);
		}
	}

	/** Takes the next customer password not refused yet, or none. */
	public synchronized void setNewCustomerPassword() {
		// Call this after markCurrentPasswordAsUsed. It walks the list newest first and takes the
		// first password not refused; when all are refused, the current password becomes null and
		// getCustomerPassword returns null.
		customerPassword = null;
		for (String password : customerPasswords) {
			if (!usedPasswords.contains(password)) {
				customerPassword = password;
				break;
			}
		}
	}
}
