/*
 * Talks to a navigation ECM over a J1939 bus to flash its memory areas, read and write its
 * numbered parameters, and query its identity, serial number, VIN and software ID. Each request is
 * a frame whose first byte is a command code. It is sent through sendAndWait with a Filter that
 * waits for a reply from the ECM address echoing the request's leading bytes, and the reply's
 * status byte is mapped to text by getErrorString. Flashing and identity work inside TP
 * programming mode (command 0x6C), and parameter work inside PP programming mode (0x6D); most
 * sequences enter a mode, do the work and leave it in a finally block. The tries field is shared
 * by the read, write, erase and identity methods as the depth counter for their recursive retries,
 * and each resets it to zero on success. getVEngine lazily builds the VNavEngine chain that caches
 * serial number, VIN, software ID, parameters and programming areas for every other method.
 */
package com.torriza.vei.gordon.nav;

import com.torriza.vei.gordon.DEngine;
import com.torriza.vei.gordon.EngineFlasher;
import com.torriza.vei.gordon.Flasher.ProgrammingException;
import com.torriza.vei.gordon.nav.VNavEngine.VProgrammingArea;
import com.torriza.vei.gordon.password.PasswordGenerator;
import com.torriza.vei.util.MemoryNavFileReader;
import com.torriza.vei.util.SubProgressListener;
import com.torriza.vei.util.mem.ContiguousMemoryChunkingReader;

import itec.util.ProgressListener;
import itec.util.adapter.Bus;
import itec.util.adapter.Bus.DelayAndRetryFilter;
import itec.util.adapter.Bus.Filter;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.Protocol;
import itec.util.adapter.SAEString;
import itec.util.adapter.j1939.Dm13;
import itec.util.mem.ContiguousMemory;
import itec.util.mem.MemoryChunk;
import itec.util.mem.MemoryReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class CDRIFFlasher extends EngineFlasher<List<NavParameter>> {
	private static final Logger logger = Logger.getLogger(CDRIFFlasher.class);

	/**
	 * Four bytes copied into every TP frame at offset 4 and every PP write frame at offset 5, and
	 * fed to both password generators; those copies always take exactly 4 bytes, so the array must
	 * keep that length.
	 */
	private static final byte[] TOOL_SERIAL_NUMBER = "NEFT".getBytes();
	/**
	 * Id of parameter block 82, level 1. readState moves this parameter to the front of the list,
	 * writeState writes it before all others, and fixParameters rewrites it when its first two
	 * bytes are both 0xFF.
	 */
	private static int getEFRCid() {
		return NavParameter.generateId(82, 1);
	}

	/**
	 * Maps an ECM status code to a message. Code 0 yields an empty string, and -1 is what callers
	 * substitute when no reply arrived. Codes without a case, for example 12 or 19, fall to the
	 * default, giving "Error 12: Unknown Return Code".
	 */
	private static String getErrorString(int code) {
		String errorString = "";
		switch (code) {
		case -1:
			errorString = "Error -1: No Response from ECM";
			break;
		case 0:
			break;
		case 1:
			errorString = "Error 1: Undefined Request Command";
			break;
		case 2:
			errorString = "Error 2: Password Didn't Match";
			break;
		case 3:
			errorString = "Error 3: Engine Running";
			break;
		case 4:
			errorString = "Error 4: Vehicle Moving";
			break;
		case 5:
			errorString = "Error 5: Programming Error / Memory Failure";
			break;
		case 6:
			errorString = "Error 6: Invalid Strategy/Calibration ROM Checksum";
			break;
		case 7:
			errorString = "Error 7: Cannot Write A 'Read Only' Field";
			break;
		case 8:
			errorString = "Error 8: Programming Mode Timeout";
			break;
		case 9:
			errorString = "Error 9: Multiple Faults During Session / Data Block Too Long To Transmit While Not In Programming Mode";
			break;
		case 10:
			errorString = "Error 10: Incorrect PP Command / Length of Data Provided is Too Long/Short";
			break;
		case 11:
			errorString = "Error 11: Invalid Parameters / Incorrect PP Programming Command";
			break;
		case 13:
			errorString = "Error 13: Improper Command Sequence / PP Programming Command Received Outside of PP Programming session";
			break;
		case 14:
			errorString = "Error 14: Invalid Password Level Provided";
			break;
		case 15:
			errorString = "Error 15: Data Block Too Long To Transmit";
			break;
		case 16:
			errorString = "Error 16: Engine Operating Mode Not in 'No-Start mode'";
			break;
		case 17:
			errorString = "Error 17: Transparent Parameters Data CRC Mismatch";
			break;
		case 18:
			errorString = "Error 18: Flash ROM Segment Not Erased Prior to Programming";
			break;
		case 20:
			errorString = "Error 20: Programming Message Packet Received Out of Sequence";
			break;
		default:
			errorString = "Error " + code + ": Unknown Return Code";
		}
		return errorString;
	}
	
	/**
	 * Id of block 86, level 0; readState removes this parameter from the list it returns, and
	 * getTotalTattleTales reads the same block (0x56) directly.
	 */
	private static int getTotalTattleTaleId() {
		return NavParameter.generateId(86, 0);
	}

	/**
	 * Id of block 85, level 0, the same block getVIN reads as 0x55; readState caches the VIN from
	 * it.
	 */
	private static int getVINid() {
		return NavParameter.generateId(85, 0);
	}

	/**
	 * Writes the low numberOfBytes bytes of value in big-endian order. For value 0x012345 and 3
	 * bytes the shifts are 16, 8 and 0, giving {0x01, 0x23, 0x45}; bits above the requested width
	 * are not kept.
	 */
	private static byte[] intToBytes(int value, int numberOfBytes) {
		byte[] bytes = new byte[numberOfBytes];

		for (int i = 0; i < numberOfBytes; i++) {
			int offset = (bytes.length - 1 - i) * 8;
			bytes[i] = (byte) (value >>> offset);
		}

		return bytes;
	}

	/**
	 * Largest number of data bytes put into one 0x81 transfer frame by transferData; 1024 unless
	 * setChunkSize changes it.
	 */
	private int memChunkSize;

	/**
	 * Set by generateTPPassword each time a TP frame is built. Its bytes fill frame bytes 8
	 * onward, and generateCRC adds its first 8 bytes, so a TP frame must have been built
	 * (startDownloadSession does this) before any CRC is computed.
	 */
	private byte[] tpPassword;
	/**
	 * Retry depth shared by readParameter, writeParameter, requestErase and the identity methods;
	 * each compares it with 3 before recursing, so two of these methods nesting inside each other
	 * count against the same limit.
	 */
	private int tries;

	/**
	 * Every VNavEngine of the chain in order, filled on the first getVEngine call; vEngine is
	 * element 0.
	 */
	protected VNavEngine[] vNavEngines;
	protected VNavEngine vEngine;
	/**
	 * Sent as byte 5 of each PP mode request and replaced by the value the ECM returns in byte 2
	 * of a successful reply, after which the code sleeps that long.
	 */
	private int messageGap;

	/**
	 * Pause after each acknowledged transfer frame; 0 means no pause.
	 */
	private int downloadMessageGap;
	/**
	 * Cached reply bytes 5 and 6 from the last successful parameter read or write, and an input to
	 * every PP password. writeParameter clears it on a password mismatch so the next
	 * getTotalTattleTales rereads block 0x56.
	 */
	protected byte[] totalTattleTales;
	/**
	 * Engine description supplying the PP and TP PGNs and the retry count; only setEngineType
	 * assigns it, and it accepts only a DNavEngine.
	 */
	protected DNavEngine dEngine;

	/**
	 * Inclusive upper parameter block for readState and writeState; defaults to 99.
	 */
	private int ppBlockEnd;

	/**
	 * Inclusive lower parameter block; defaults to 1, so the default scan covers 99 blocks.
	 */
	private int ppBlockStart;
	/**
	 * Parameters writeState leaves out, each coded as block * 100 + level, so 1203 means block 12,
	 * level 3; null skips nothing.
	 */
	private int[] skipParameters;

	/**
	 * Sets the defaults: a message gap of 20, 1024-byte chunks, no download pause, and blocks 1 to
	 * 99.
	 */
	public CDRIFFlasher(Bus bus, DEngine dEngine) {
		super(bus, dEngine);
		messageGap = 20;
		memChunkSize = 1024;
		downloadMessageGap = 0;
		ppBlockStart = 1;
		ppBlockEnd = 99;
		skipParameters = null;
	}

	/**
	 * Enters PP mode. When the ECM answers code 11, it first tries to leave TP mode and PP mode,
	 * logging but ignoring any error from either, then asks for PP mode once more and lets that
	 * failure propagate. Any other code is rethrown unchanged.
	 */
	private void enablePPProgMode() throws ProgrammingException {
		try {
			requestPPProgMode(true);
		}
		catch (ProgrammingException e) {
			if (e.getCode() == 11) {
				logException(e);
				/*
				 * Somehow this ECM is in Protective TT mode, so turn all the
				 * modes off and turn PP Prog mode back on.
				 */
				try {
					requestTPProgMode(false);
				}
				catch (ProgrammingException e1) {
					logException(e1);
				}

				try {
					requestPPProgMode(false);
				}
				catch (ProgrammingException e1) {
					logException(e1);
				}
				/*
				 * Now turn PP Prog Mode on.
				 */
				requestPPProgMode(true);
			}
			else {
				throw e;
			}
		}
	}

	/**
	 * Enters TP mode. Code 13 is answered by leaving PP mode, then TP mode, ignoring errors from
	 * both after logging them, then one more TP request whose failure propagates; other codes are
	 * rethrown.
	 */
	private void enableTPProgMode() throws ProgrammingException {
		try {
			requestTPProgMode(true);
		}
		catch (ProgrammingException e) {
			if (e.getCode() == 13) {
				logException(e);
				/*
				 * Somehow we are in PP Prog Mode, let's turn it off.
				 */
				try {
					requestPPProgMode(false);
				}
				catch (ProgrammingException e1) {
					logException(e1);
				}

				/*
				 * Just in case
				 */
				try {
					requestTPProgMode(false);
				}
				catch (ProgrammingException e1) {
					logException(e1);
				}
				/*
				 * Now turn TP Prog Mode on.
				 */
				requestTPProgMode(true);
			}
			else {
				throw e;
			}
		}
	}

	/**
	 * Closes one download session with the fixed 0x7B 0x31 frame, matching the reply on its first
	 * two bytes and reading its status at byte 2; any non-zero status or a missing reply throws.
	 */
	protected void endDownloadSession(int bytesSent) throws ProgrammingException {
		Packet request = makeTPRequestPacket(0x7B, 0x31);
		Filter filter = getFilter(request, 2);
		Packet response = sendAndWait(request, filter, getTPModeRequestTimeout(), 3);
		int code = response == null ? -1 : getResponseCode(response, 2);
		if (code != 0) {
			throw new ProgrammingException("Error Terminating TP Data Download Request. " + getErrorString(code), code);
		}
	}

	/**
	 * Linear search of the current engine's parameter list; returns the first parameter with that
	 * id, or null.
	 */
	private NavParameter findParameter(int id) {
		for (NavParameter p : getVEngine().getParameters()) {
			if (p.getId() == id) { return p; }
		}
		return null;
	}

	/**
	 * Reads all parameters, writes each back to find those the ECM rejects, then steps each
	 * rejected one through fixValue candidates until a write succeeds. It never returns normally:
	 * every path ends in System.exit, with 0 when nothing failed or everything was fixed and 1
	 * otherwise. Read and mode errors are logged and the run continues; after a failed read the
	 * parameter list stays empty because it was cleared first.
	 */
	public void fixParameters(ProgressListener pl) {
		pl.setRange(0, 3);
		getVEngine().getParameters().clear();
		/*
		 * Read the parameters and store the results in the list of parameters.
		 */
		try {
			getVEngine().setParameters(readState(new SubProgressListener(pl, 0, 1)));
		}
		catch (ProgrammingException e1) {
			logException(e1);
		}
		/*
		 * Write the parameters back to see which ones fail.
		 */
		try {
			// Enters PP mode directly, without the recovery in enablePPProgMode; a failure is only
			// logged, and the writes that follow then report their own errors.
			requestPPProgMode(true);
		}
		catch (ProgrammingException e) {
			logException(e);
		}
		List<NavParameter> troubleParameters = new ArrayList<NavParameter>();
		int p = 0;
		SubProgressListener pl2 = new SubProgressListener(pl, 1, 2);
		List<NavParameter> parameterList = getVEngine().getParameters();
		pl2.setRange(0, parameterList.size());
		pl2.setProgress("Finding Trouble Parameters", 0d);
		// A write that throws marks the parameter as a trouble parameter; a write that returns,
		// including one the ECM reports as read-only (code 7), counts as success.
		for (NavParameter parameter : parameterList) {
			pl2.setProgress("writing parameter " + parameter.getBlock() + "/" + parameter.getLevel(), p);
			try {
				writeParameter(parameter.getBlock(), parameter.getLevel(), parameter.getData(), false);
			}
			catch (ProgrammingException e) {
				troubleParameters.add(parameter);
				logException(e);
			}
		}

		// An EFRC value whose first two bytes are both 0xFF (-1 as signed bytes) is replaced by
		// 0x11 0x11 and written on its own; the check needs data of at least two bytes.
		NavParameter parameter = findParameter(getEFRCid());
		if (parameter != null) {
			byte[] data = parameter.getData();
			if ((data[0] == -1) && (data[1] == -1)) {
				parameter.setData(new byte[] { 0x11, 0x11 });
				try {
					writeParameter(parameter);
				}
				catch (ProgrammingException e) {
					logException(e);
				}
			}
		}

		// With no rejected writes the process exits with status 0 at this point.
		if (troubleParameters.isEmpty()) {
			// NOTE: Are there any trouble parameters?
			pl.setProgress("No parameters to fix", 3d);
			System.exit(0);
		}

		boolean result;
		p = 0;
		boolean totalResult = true;
		SubProgressListener plfix = new SubProgressListener(pl, 2, 3);
		plfix.setRange(0, troubleParameters.size());
		plfix.setProgress("Fixing " + troubleParameters.size() + " Trouble Parameters", 0d);

		// Each attempt writes parameter2's current data after fixValue has been called, and a
		// failed write calls fixValue again. A negative return ends the attempts with result
		// false, which turns the overall exit status to 1.
		for (NavParameter parameter2 : troubleParameters) {
			int newValue = parameter2.fixValue();
			result = false;
			while (newValue >= 0) {
				try {
					plfix.setProgress("Trying value " + newValue, p);
					writeParameter(parameter2.getBlock(), parameter2.getLevel(), parameter2.getData(), false);
					result = true;
					break;
				}
				catch (ProgrammingException e) {
					newValue = parameter2.fixValue();
				}
			}

			if (result) {
				plfix.setProgress("Parameter " + parameter2.getBlock() + ":" + parameter2.getLevel() + " is Fixed", p);
			}
			else {
				plfix.setProgress("Unable to fix Parameter " + parameter2.getBlock() + ":" + parameter2.getLevel(), p);
				totalResult = false;
			}
			p++;
		}
		// IMPORTANT: This needs to be done.
		try {
			// Leaves PP mode before the exit below, logging any error.
			requestPPProgMode(false);
		}
		catch (ProgrammingException e) {
			logException(e);
		}
		if (totalResult) {
			pl.setProgress("Successfully Fixed Parameters", 3d);
			System.exit(0);
		}
		else {
			// NOTE: Some of the parameters could not be fixed.
			pl.setProgress("Failed to Fix Parameters", 3d);
			System.exit(1);
		}
	}

	/**
	 * Program only what is needed.
	 * 
	 * @throws ProgrammingException
	 */
	protected boolean flash(ProgressListener pl) throws ProgrammingException {
		// Programs the protective, strategy and calibration areas in that order, each getting a
		// third of the progress range, and only those whose needsProgrammed is true. After the
		// protective area it leaves TP mode, waits up to 10000 for the ECM to reset, and enters TP
		// mode again before the other areas. The DM13 broadcast runs for the whole sequence and is
		// stopped in finally even when a step throws. Returns whether any area was programmed.
		pl.setRange(0, 3);
		boolean somethingProgrammed = false;
		Dm13 dm13 = null;
		if (isDm13Support()) {
			// isDm13Support returns true in this class, so a Dm13 is always created here unless a
			// subclass overrides it.
			dm13 = new Dm13(getBus(), 0xF9, 0xFF);
		}
		try {
			if (dm13 != null) {
				dm13.start();
			}
			requestTPProgMode(true);
			requestIdentity1();

			VNavEngine.VProgrammingArea area = getVEngine().getProgrammingArea(DNavEngine.NavAreaTag.PROTECTIVE);
			if ((area != null) && (area.needsProgrammed())) {
				flash(new SubProgressListener(pl, 0, 1), area);
				requestTPProgMode(false);
				waitForECMReset(10000);
				somethingProgrammed = true;
				requestTPProgMode(true);
			}

			area = getVEngine().getProgrammingArea(DNavEngine.NavAreaTag.STRATEGY);
			if ((area != null) && (area.needsProgrammed())) {
				flash(new SubProgressListener(pl, 1, 2), area);
				somethingProgrammed = true;
			}

			area = getVEngine().getProgrammingArea(DNavEngine.NavAreaTag.CALIBRATION);
			if ((area != null) && (area.needsProgrammed())) {
				flash(new SubProgressListener(pl, 2, 3), area);
				somethingProgrammed = true;
			}
			// Leaves TP mode and waits for the reset even when no area needed programming.
			requestTPProgMode(false);
			waitForECMReset(10000);
		}
		finally {
			if (dm13 != null) {
				dm13.stop();
			}
		}
		if (!somethingProgrammed) {
			pl.setProgress("Nothing to program", 3d);
		}
		return somethingProgrammed;
	}

	/**
	 * Splits progress into one slot for the erase plus one per memory block: with two blocks the
	 * range is 0 to 3, erase takes 0 to 1 and the blocks take 1 to 2 and 2 to 3, since count++ is
	 * evaluated before the second argument. Each block gets its own start, transfer and end
	 * session, and logistics data is written last.
	 */
	protected void flash(ProgressListener pl, VProgrammingArea area) throws ProgrammingException {
		pl.setRange(0d, area.getMemoryList().size() + 1d);
		int count = 0;
		requestErase(new SubProgressListener(pl, count++, count), area);
		for (ContiguousMemory memory : area.getMemoryList()) {
			startDownloadSession(area, memory);
			int bytesSent = transferData(new SubProgressListener(pl, count++, count), memory);
			endDownloadSession(bytesSent);
		}
		programLogisticsData(area);
	}

	/**
	 * Starts from the first byte shifted left 8 OR-ed with the unsigned last byte, adds the first
	 * 8 signed password bytes, and keeps the low 16 bits big-endian. For data {0x12, ..., 0x34}
	 * and a password of eight 0x01 bytes: 0x1234 + 8 = 0x123C, giving {0x12, 0x3C}. It needs
	 * non-empty data and a password of at least 8 bytes.
	 */
	private byte[] generateCRC(byte[] data) {
		int crc = data[0] << 8 | data[data.length - 1] & 0xFF;
		for (int i = 0; i < 8; i++) {
			crc += getTPPassword()[i];
		}
		return new byte[] { (byte) (crc >> 8 & 0xFF), (byte) (crc & 0xFF) };
	}

	/**
	 * Stores the result in tpPassword, replacing the password of the previous frame.
	 */
	protected void generateTPPassword(byte[] ecmSn, byte[] toolSn, byte[] totalTt, byte[] data, byte[] payload) {
		setTPPassword(PasswordGenerator.generateTPPassword(ecmSn, toolSn, totalTt, data, payload));
	}

	protected int getChunkSize() {
		return memChunkSize;
	}

	protected int getDefaultTimeout() {
		return 1000;
	}

	protected DNavEngine getDEngine() {
		return this.dEngine;
	}

	protected int getDownloadMessageGap() {
		return this.downloadMessageGap;
	}

	protected int getECMBusAddress() {
		return getVEngine().getBusAddress();
	}

	/**
	 * Returns the cached ECM serial number, filling it on first use. First it tries PP parameter
	 * 0x42/1, ignoring any exception. If that yields nothing, it enters TP mode and runs
	 * requestIdentity1, which stores the serial, then leaves TP mode and ignores errors from that
	 * last step. Errors from entering TP mode or from the identity request propagate.
	 */
	protected byte[] getEcmSerialNumber() throws ProgrammingException {
		if (getVEngine().getEcmSerialNumber() == null) {
			byte[] moduleSno = null;
			try {
				moduleSno = getModuleSerialNumber();
			}
			catch (Exception e) {
			}

			if (moduleSno == null) {
				requestTPProgMode(true);
				requestIdentity1();
				try {
					requestTPProgMode(false);
				}
				catch (ProgrammingException e) {
				}
			}
			else {
				getVEngine().setEcmSerialNumber(moduleSno);
			}
		}

		return getVEngine().getEcmSerialNumber();
	}

	protected int getEraseRequestTimeout() {
		return 25000;
	}

	/**
	 * A reply matches when it has the request's id, comes from the ECM address, and its first
	 * numberOfBytesToMatch bytes equal the request's. Two bytes cover command plus sub-command or
	 * area, four cover a PP command, block and both levels, and five cover a transfer command,
	 * packet number and length.
	 */
	protected Filter getFilter(Packet request, int numberOfBytesToMatch) {
		return new Filter() {
			public boolean matches(Packet packet) {
				boolean matches = (packet.getId() == request.getId()) && (packet.getSourceAddress() == getECMBusAddress());
				for (int i = 0; matches && (i < numberOfBytesToMatch); i++) {
					matches = packet.get8(i) == request.get8(i);
				}

				return matches;
			}
		};
	}

	public int getMessageGap() {
		return messageGap;
	}

	/**
	 * Reads the serial number from PP block 0x42, level 1 when none is cached; a read error is
	 * logged as fatal and leaves the cache null, as does an ECM reply that readParameter treats as
	 * absent.
	 */
	protected byte[] getModuleSerialNumber() {
		if (getVEngine().getEcmSerialNumber() == null) {
			try {
				getVEngine().setEcmSerialNumber(readParameter(0x42, 1, false));
			}
			catch (ProgrammingException e) {
				logException(e);
			}
		}
		return getVEngine().getEcmSerialNumber();
	}

	/**
	 * Reads a nav reply's status from byte 2, or from byte 5 for command 0x81 (-127 as a signed
	 * byte); any other command leaves rc at 0. A successful 0x7E reply also fills moduleInfo:
	 * identification from bytes 15 to 26, strategy and calibration tattle tales from bytes 41 to
	 * 42 and 43 to 44, and the protective one from 45 to 46 only when the reply is longer than 45
	 * bytes.
	 */
	private int getNavResponseCode(Packet response, ModuleInfo moduleInfo) {
		byte navCmd = (byte) response.get8(0);
		int rc = 0;
		byte[] identification;
		byte[] tattleTale;
		switch (navCmd) {
		case 0x6C:
			rc = response.get8(2);
			break;
		case 0x79:
			rc = response.get8(2);
			break;
		case 0x7A:
			rc = response.get8(2);
			break;
		case 0x7B:
			rc = response.get8(2);
			break;
		case 0x7E:
			rc = response.get8(2);
			if (rc == 0) {
				identification = response.getData(15, 12);
				moduleInfo.setIdentification(identification);

				tattleTale = response.getData(41, 2);
				moduleInfo.setStrategyTattleTale(tattleTale);

				tattleTale = response.getData(43, 2);
				moduleInfo.setCalibrationTattleTale(tattleTale);

				if (response.getLength() > 45) {
					tattleTale = response.getData(45, 2);
					moduleInfo.setProtectiveTattleTale(tattleTale);
				}
			}
			break;
		case -127:
			rc = response.get8(5);
			break;
		}
		return rc;
	}

	public int getParameterBlockEnd() {
		return ppBlockEnd;
	}

	public int getParameterBlockStart() {
		return ppBlockStart;
	}

	protected byte[] getPPPassword(byte[] ecmSerialNumber, byte[] toolSerialNumber, byte[] totalTattleTales, byte command, byte block, byte startLevel,
			byte endLevel, byte[] value) {
		return PasswordGenerator.generatePPPassword(ecmSerialNumber, toolSerialNumber, totalTattleTales, command, block, startLevel, endLevel, value);
	}

	protected int getProgramLogisticTimeout() {
		return 3000;
	}

	protected int getRequestPPProgModeTimeout() {
		return 3000;
	}

	/**
	 * The status byte's position depends on the command: byte 2 for TP commands, 3 for mode
	 * requests, 4 for PP parameter replies and 5 for data transfers.
	 */
	protected int getResponseCode(Packet response, int idx) {
		return response.get8(idx);
	}

	/**
	 * May cause bus traffic through getEcmSerialNumber; the bytes are SAE-filtered and trimmed,
	 * and any programming error gives null after being logged as fatal.
	 */
	public String getSerialNumber() {
		try {
			byte[] data = getEcmSerialNumber();
			return data == null ? null : SAEString.filter(new String(data)).trim();
		}
		catch (ProgrammingException e) {
			e.printStackTrace();
			logException(e);
			return null;
		}
	}

	/**
	 * Requests PGN 0xFEDA and caches the whole reply data on the engine. A missing reply or one
	 * with another id is only logged, so the uncached value (null) is returned and the next call
	 * asks again.
	 */
	public String getSoftwareID() {
		if (getVEngine().getSoftwareID() == null) {
			RequestPacketCAN request = new RequestPacketCAN(0xFEDA);
			Packet response = sendAndWait(request, request.getFilter(), getSoftwareIdTimeout(), 3);
			if ((response == null) || (response.getId() != 0xFEDA)) {
				logger.info("Failed to get software id: " + response);
			}
			else {
				byte[] responseData = response.getData(0, response.getLength());
				getVEngine().setSoftwareID(responseData);
			}
		}

		return getVEngine().getSoftwareID();
	}

	/**
	 * Queries PGN 0xFEDA straight on the bus with a 2000 timeout. When the reply holds at least 10
	 * bytes, bytes 1 to 8 become the single returned ID and the cached software ID. Without a
	 * reply, or with a shorter one, it returns null.
	 */
	public String[] getSoftwareIDs(String moduleType) {
		String[] swIDs = null;
		RequestPacketCAN request = new RequestPacketCAN(0xFEDA);
		Packet packet = getBus().sendAndWait(request, request.getFilter(), 2000, 3);
		if (packet != null) {
			byte[] d = packet.getData();
			if ((d != null) && (d.length >= 10)) {
				swIDs = new String[1];
				swIDs[0] = SAEString.filter(new String(d, 1, 8)).trim();
        getVEngine().setSoftwareID(swIDs[0]);
			}
			logger.debug("Success getting software id: " + getVEngine().getSoftwareID());
		}
		return swIDs;
	}

	protected int getSoftwareIdTimeout() {
		return 2000;
	}

	private byte[] getToolSerialNumber() {
		return TOOL_SERIAL_NUMBER;
	}

	/**
	 * Lazily reads block 0x56, level 0 and caches it; on error the field stays null and the next
	 * call reads again.
	 */
	protected byte[] getTotalTattleTales() {
		if (totalTattleTales == null) {
			try {
				totalTattleTales = readParameter(0x56, 0, false);
			}
			catch (ProgrammingException e) {
				logException(e);
			}
		}
		return totalTattleTales;
	}

	protected int getTPModeRequestTimeout() {
		return 3000;
	}

	private byte[] getTPPassword() {
		return this.tpPassword;
	}

	/**
	 * On the first call it creates a VNavEngine for dEngine and follows getNextDNavEngine,
	 * attaching a new VNavEngine for each engine in the chain until the next one is null.
	 * vNavEngines then lists them all in order. Later calls return the cached head, so dEngine
	 * must be set before the first call.
	 */
	protected VNavEngine getVEngine() {
		Vector<VNavEngine> vNavVector = new Vector<VNavEngine>();
		if (vEngine == null) {
			vEngine = new VNavEngine(getDEngine());
			DNavEngine dNav = this.dEngine;
			VNavEngine vNav = vEngine;
			vNavVector.add(vNav);
			while ((dNav.getNextDNavEngine() != null) && (vNav.getNextVNavEngine() == null)) {
				dNav = dNav.getNextDNavEngine();
				vNav.setNextVNavEngine(new VNavEngine(dNav));
				vNav = vNav.getNextVNavEngine();
				vNavVector.add(vNav);
			}
			vNavEngines = new VNavEngine[vNavVector.size()];
			for (int i = 0; i < vNavEngines.length; i++) {
				vNavEngines[i] = vNavVector.get(i);
			}
		}

		return vEngine;
	}

	/**
	 * Reads block 0x55, level 0 once and caches the trimmed, SAE-filtered text. A read error is
	 * logged as a warning and a null read leaves the VIN uncached, so both cases retry on the next
	 * call.
	 */
	public String getVIN() {
		if (getVEngine().getVin() == null) {
			try {
				byte[] data = readParameter(0x55, 0, false);
				if (data != null) {
					getVEngine().setVin(SAEString.filter(new String(data).trim()));
				}
			}
			catch (ProgrammingException e) {
				logException(e, false);
			}
		}
		return getVEngine().getVin();
	}

	protected boolean isDm13Support() {
		return true;
	}

	protected void logException(Exception e) {
		logException(e, true);
	}

	/**
	 * Logs the exception and notifies error listeners with Fatal or Warning severity.
	 */
	protected void logException(Exception e, boolean isFatal) {
		logger.error(e.getMessage(), e);
		updateErrorListeners(e, isFatal ? ErrorType.Fatal : ErrorType.Warning);
	}

	/**
	 * Turns one nav-file record into a TP frame. The record's command byte sits at index 4, after
	 * four leading bytes that are not sent. 0x6C and 0x7E, and 0x7B with sub-command 0x31, are
	 * rebuilt as fixed 8-byte frames. Other 0x79, 0x7A and 0x7B records are copied, get bytes 2
	 * and 3 set by PGN, and get the tool serial and a fresh password computed from moduleInfo and
	 * the area's tattle tale. For 0x81 records the trailing CRC is recomputed.
	 */
	private Packet makeNavRequestPacket(byte[] navCmd, ModuleInfo moduleInfo) throws ProgrammingException {
		int packetSize = navCmd.length - 4; // - 4 ignore first 4 bytes
		byte cmd = navCmd[4];

		byte[] payload = null, data = null, tattleTale;
		switch (cmd) {
		case 0x6C:
			data = new byte[8];
			data[0] = cmd;
			data[1] = navCmd[5];
			data[2] = (byte) 0xC8;
			for (int i = 3; i < 8; i++) {
				data[i] = (byte) 0xFF;
			}
			break;
		case 0x79:
		case 0x7A:
		case 0x7B:
			if ((cmd == 0x7B) && (navCmd[5] == 0x31)) {
				data = new byte[8];
				data[0] = cmd;
				data[1] = 0x31;
				for (int i = 2; i < 8; i++) {
					data[i] = (byte) 0xFF;
				}
			}
			else {
				data = new byte[packetSize];
				System.arraycopy(navCmd, 4, data, 0, packetSize);

				// Only bytes past the 16-byte header count as payload; a record of 16 or fewer
				// bytes passes a null payload to the generator.
				if (packetSize > 16) {
					payload = new byte[packetSize - 16];
					System.arraycopy(data, 16, payload, 0, payload.length);
				}
				if (dEngine.getPpPGN() == 0x9999) {
					data[2] = (byte) 0x39;
					data[3] = (byte) 0x37;
				}
				else {
					data[2] = (byte) 0x30;
					data[3] = (byte) 0x35;
				}
				// Area byte 0x2B selects the strategy tattle tale and 0x2C the calibration one;
				// every other value uses the protective one.
				if (data[1] == (byte) 0x2B) {
					tattleTale = moduleInfo.getStrategyTattleTale();
				}
				else if (data[1] == (byte) 0x2C) {
					tattleTale = moduleInfo.getCalibrationTattleTale();
				}
				else {
					tattleTale = moduleInfo.getProtectiveTattleTale();
				}
				generateTPPassword(moduleInfo.getIdentification(), getToolSerialNumber(), tattleTale, data, payload);
				System.arraycopy(getToolSerialNumber(), 0, data, 4, 4);
				System.arraycopy(getTPPassword(), 0, data, 8, getTPPassword().length);
			}
			break;
		case 0x7E:
			data = new byte[8];
			data[0] = cmd;
			data[1] = 0x15;
			for (int i = 2; i < 8; i++) {
				data[i] = (byte) 0xFF;
			}
			break;
		// The payload is the bytes between the 5-byte header and the 2-byte CRC: a record of 4 + 7
		// + N bytes gives N payload bytes at 5, with the CRC written at 5 + N and 6 + N.
		case -127:
			data = new byte[packetSize];
			System.arraycopy(navCmd, 4, data, 0, packetSize);
			payload = new byte[packetSize - 7];
			System.arraycopy(data, 5, payload, 0, payload.length);
			System.arraycopy(generateCRC(payload), 0, data, 5 + payload.length, 2);
			break;
		}
		// An unrecognized command leaves data null; this prints a marker and passes null on, for
		// which makeTPRequestPacket returns null.
		if (data == null) {
			System.out.println("Stop");
		}
		return makeTPRequestPacket(data);
	}

	protected Packet makePPRequestPacket(byte[] data) {
		return makeRequestPacket(true, data);
	}

	/**
	 * Builds a J1939 frame on the engine's PP or TP PGN with 249 and the ECM bus address; replies
	 * are then filtered on that ECM address.
	 */
	protected Packet makeRequestPacket(boolean ppPacket, byte[] data) {
		return PacketImpl
				.newJ1939(false, ppPacket ? getDEngine().getPpPGN() : getDEngine().getTpPGN(), 249, getECMBusAddress(), 6, -1L, data);
	}

	protected Packet makeTPRequestPacket(byte[] data) {
		return data == null ? null : makeRequestPacket(false, data);
	}

	/**
	 * Builds an 8-byte frame from a command and sub-command, padded with 0xFF.
	 */
	private Packet makeTPRequestPacket(int cmd, int byte2) {
		return makeTPRequestPacket(new byte[] { (byte) cmd, (byte) byte2, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1 });
	}

	/**
	 * Frame layout: byte 0 command, byte 1 area id or 0, bytes 2 and 3 a fixed pair chosen by
	 * whether PpPGN is 0x9999, bytes 4 to 7 tool serial, bytes 8 to 15 password, payload from byte
	 * 16. A 6-byte download payload gives a 22-byte frame. The password is generated after the
	 * header and payload are in place, from the ECM serial (which may trigger bus traffic), and
	 * from the area tattle tale, or {0, 0} with no area. The header reserves 8 password bytes.
	 */
	private Packet makeTPRequestPacket(int cmd, VNavEngine.VProgrammingArea area, byte[] payload) throws ProgrammingException {
		int packetSize = 16;
		packetSize += payload == null ? 0 : payload.length;
		byte[] data = new byte[packetSize];
		data[0] = (byte) cmd;
		data[1] = area == null ? (byte) 0x00 : area.getId();
		if (dEngine.getPpPGN() == 0x9999) {
			data[2] = (byte) 0x39;
			data[3] = (byte) 0x37;
		}
		else {
			data[2] = (byte) 0x30;
			data[3] = (byte) 0x35;
		}
		System.arraycopy(getToolSerialNumber(), 0, data, 4, 4);

		if (payload != null) {
			System.arraycopy(payload, 0, data, 16, payload.length);
		}

		generateTPPassword(getEcmSerialNumber(), getToolSerialNumber(), area == null ? new byte[] { 0, 0 } : area.getTattleTale(), data, payload);
		System.arraycopy(getTPPassword(), 0, data, 8, getTPPassword().length);
		return makeTPRequestPacket(data);
	}

	/**
	 * Nav-file readers are replayed record by record; any other reader becomes the engine's memory
	 * source for the area-based flash. Both paths then ask for an ECM reset and clear the cached
	 * software ID, so the next getSoftwareID queries the module again.
	 */
	public void program(ProgressListener pl, MemoryReader mReader) throws ProgrammingException {
		if (mReader instanceof MemoryNavFileReader) {
			programNavFile(pl, mReader);
		}
		else {
			getDEngine().setMemoryReader(mReader);
			flash(pl);
		}
		requestECMReset();
		getVEngine().setSoftwareID((byte[]) null);
	}

	/**
	 * Payload is the current local time as yyMMddHH text (8 bytes), followed for areas with an
	 * identification by 12 more bytes. An id is left-justified and padded with spaces to 12, so
	 * "ABC" becomes "ABC" plus 9 spaces; only the first 12 bytes are copied, and a null id uses
	 * "123456789012". Any non-zero status throws.
	 */
	protected void programLogisticsData(VNavEngine.VProgrammingArea area) throws ProgrammingException {
		boolean hasId = area.hasIdentification();
		byte[] payload = new byte[hasId ? 20 : 8];
		byte[] date = new SimpleDateFormat("yyMMddHH").format(new Date()).getBytes();

		System.arraycopy(date, 0, payload, 0, 8);

		if (hasId) {
			String id = area.getIdentification();
			if (id != null) {
				id = String.format("%1$-12s", id);
			}
			else {
				id = "123456789012";
			}

			byte[] identifier = id.getBytes();
			System.arraycopy(identifier, 0, payload, 8, 12);
		}

		Packet request = makeTPRequestPacket(0x7A, area, payload);
		Filter filter = getFilter(request, 2);
		Packet response = sendAndWait(request, filter, getProgramLogisticTimeout(), 3);
		int code = response == null ? -1 : getResponseCode(response, 2);
		if (code != 0) {
			throw new ProgrammingException("Failed to Program Logistics for " + area + ". " + getErrorString(code), code);
		}
	}

	/**
	 * Progress gets one step per file chunk plus two. The first request enters TP mode and the
	 * second (0x7E) fills moduleInfo, whose identification and tattle tales sign every later
	 * record's password, so this order is required. Each chunk is then sent until the reader
	 * returns null, and the first non-zero status or missing reply throws. This method does not
	 * leave TP mode; program follows it with an ECM reset.
	 */
	private void programNavFile(ProgressListener pl, MemoryReader mReader) throws ProgrammingException {
		ModuleInfo moduleInfo = new ModuleInfo();
		pl.setRange(0.0, ((MemoryNavFileReader) mReader).getChunkCount() + 2);
		Packet request;
		Packet response = null;
		int curPkt = 0, code = 0;

		request = makeNavRequestPacket(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x6C, 0x30 }, moduleInfo);
		setProgress(pl, request, curPkt++);
		response = sendAndWaitNavRequest(request);

		code = response == null ? -1 : getNavResponseCode(response, moduleInfo);
		if (code != 0) { throw new ProgrammingException("Failed to flash a module " + getErrorString(code), code); }

		request = makeNavRequestPacket(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x7E }, moduleInfo);
		setProgress(pl, request, curPkt++);
		response = sendAndWaitNavRequest(request);

		code = response == null ? -1 : getNavResponseCode(response, moduleInfo);
		if (code != 0) { throw new ProgrammingException("Failed to flash a module " + getErrorString(code), code); }
		while (true) {
			MemoryChunk mMemoryChunk = mReader.nextChunk();
			if (mMemoryChunk == null) {
				break;
			}
			request = makeNavRequestPacket(mMemoryChunk.getData(), moduleInfo);
			setProgress(pl, request, curPkt++);
			response = sendAndWaitNavRequest(request);

			code = response == null ? -1 : getNavResponseCode(response, moduleInfo);
			if (code != 0) { throw new ProgrammingException("Failed to flash a module " + getErrorString(code), code); }
		}
	}

	/**
	 * Wraps a data read into a NavParameter with a {0, 0} tattle tale, or returns null when the
	 * ECM reports the parameter as absent.
	 */
	private NavParameter readParameter(int block, int level) throws ProgrammingException {
		NavParameter parameter = null;
		byte[] data = readParameter(block, level, false);
		if (data != null) {
			parameter = new NavParameter((byte) block, (byte) level, data, new byte[] { 0, 0 });
		}
		return parameter;
	}

	/**
	 * Sends 0x74 (tattle tale) or 0x72 (data) with block and the level as both start and end,
	 * matching four reply bytes and reading status at byte 4. Codes 5, 6, 0x0A, 0x0B and 0x0D mean
	 * no parameter and give null. Code 9 re-enters PP mode and retries while tries is below 3,
	 * ending PP mode in finally afterwards. Anything else, including no reply, throws.
	 */
	protected byte[] readParameter(int block, int level, boolean tt) throws ProgrammingException {
		Packet request = makePPRequestPacket(new byte[] { (byte) (tt ? 0x74 : 0x72), (byte) block, (byte) level, (byte) level, (byte) -1, (byte) -1,
				(byte) -1, (byte) -1 });
		Filter filter = getFilter(request, 4);
		Packet response = sendAndWait(request, filter, getDefaultTimeout(), 3);

		tries++;
		int code = -1;
		if (response != null) {
			code = getResponseCode(response, 4);

			if ((code == 0x05) || (code == 0x06) || (code == 0x0B) || (code == 0x0D) || (code == 0x0A)) {
				tries = 0;
				return null;
			}

			if (code == 0x09) {
				if (tries < 3) {
					requestPPProgMode(true);
					try {
						return readParameter(block, level, tt);
					}
					finally {
						requestPPProgMode(false);
					}
				}
			}
			else if (code == 0) {
				// Bytes 5 and 6 of a successful reply refresh the total tattle tales; the value
				// starts at byte 7, so a 12-byte reply carries 5 data bytes.
				setTotalTattleTales(response.getData(5, 2));
				tries = 0;
				byte[] data = new byte[response.getLength() - 7];
				response.getData(7, data, 0, data.length);
				return data;
			}
		}
		tries = 0;
		throw new ProgrammingException("Error Reading Parameter " + block + ":" + level + (tt ? " TattleTale. " : " Data. ") + getErrorString(code), code);
	}

	/**
	 * Clears the parameter list and scans every block from start to end at levels 0 to 99 inside
	 * PP mode. Consecutive absent levels are counted, and reaching dEngine.getPpRetries() of them
	 * moves on to the next block; with a count of 1 a block ends at its first gap. Then the EFRC
	 * parameter moves to the front, the total tattle-tale parameter is dropped, and the VIN is
	 * cached. A thrown read error aborts the scan, but PP mode is still ended.
	 */
	public List<NavParameter> readState(ProgressListener pl) throws ProgrammingException {
		try {
			getVEngine().getParameters().clear();
			int failures = 0;

			pl.setRange(0D, 100D);
			pl.setProgress("Reading Parameters", 0D);

			enablePPProgMode();

			NavParameter parameter;
			int totalp = (((getParameterBlockEnd() - getParameterBlockStart()) + 1) * 100);

			for (int block = getParameterBlockStart(); block <= getParameterBlockEnd(); block++) {
				failures = 0;
				for (int level = 0; level < 100; level++) {
					// Integer percent of the scan: with blocks 1 to 99, totalp is 9900, so block
					// 2, level 50 shows (100 + 50) * 100 / 9900 = 1.
					pl.setProgress("Reading parameter " + block + "/" + level, (((block - getParameterBlockStart()) * 100) + level) * 100 / totalp);
					parameter = readParameter(block, level);
					if (parameter == null) {
						failures++;
					}
					else {
						getVEngine().getParameters().add(parameter);
						failures = 0;
					}

					if (failures >= dEngine.getPpRetries()) {
						failures = 0;
						// Too many missing levels in a row, move on to the next block.
						break;
					}
				}
			}

			parameter = findParameter(getEFRCid());
			if (parameter != null) {
				getVEngine().getParameters().remove(parameter);
				getVEngine().getParameters().add(0, parameter);
			}
			parameter = findParameter(getTotalTattleTaleId());
			if (parameter != null) {
				getVEngine().getParameters().remove(parameter);
			}
			parameter = findParameter(getVINid());
			if (parameter != null) {
				byte[] data = parameter.getData();
				if (data != null) {
					getVEngine().setVin(SAEString.filter(new String(data).trim()));
				}
			}
			pl.setProgress("Successfully Read Parameters", 100D);
		}
		finally {
			try {
				requestPPProgMode(false);
			}
			catch (ProgrammingException e) {
				logException(e);
			}
		}
		return getVEngine().getParameters();
	}

	/**
	 * Sends 0x6E as a 16-byte TP frame with no area and no payload, matching only the command byte
	 * and trying once with a 10000 timeout. Status comes from byte 2, or from byte 1 when byte 2
	 * is 255. A failed reset is only logged; just building the frame can throw.
	 */
	public void requestECMReset() throws ProgrammingException {
		Packet request = makeTPRequestPacket(0x6E, null, null);
		Filter filter = getFilter(request, 1);
		Packet response = sendAndWait(request, filter, 10000, 1);
		int code = response == null ? -1 : getResponseCode(response, 2);
		if (code == 255) {
			code = getResponseCode(response, 1);
		}
		if (code != 0) {
			logger.error("Error Resetting ECM. " + getErrorString(code));
		}
	}

	/**
	 * Erases one area with the long erase timeout. On code 2 (password mismatch) it clears the
	 * cached ECM serial so the next frame's password uses a freshly read serial, then retries
	 * while tries is below 3. Code 0 returns, and any other result throws.
	 */
	protected void requestErase(ProgressListener pl, VProgrammingArea area) throws ProgrammingException {
		pl.setProgress("Erasing " + area, 0D);
		Packet request = makeTPRequestPacket(0x79, area, null);
		Filter filter = getFilter(request, 2);
		Packet response = sendAndWait(request, filter, getEraseRequestTimeout(), 3);

		tries++;
		int code = response == null ? -1 : getResponseCode(response, 2);

		if ((code == 2) && (tries < 3)) {
			getVEngine().setEcmSerialNumber(null);
			requestErase(pl, area);
		}
		else if (code == 0) {
			tries = 0;
		}
		else if (code != 0) { throw new ProgrammingException("Error Erasing " + area + ". " + getErrorString(code), code); }
	}

	/**
	 * Reads the identity reply into the given engine: product ID from bytes 3 to 14, ECM serial
	 * from 15 to 26, final test from 27 to 40, and the strategy, calibration and protective tattle
	 * tales from 41, 43 and 45. Status is at byte 2, or byte 3 when byte 2 is 255. Unlike
	 * requestIdentity1 it has no mode retry.
	 */
	protected void requestIdentity(VNavEngine vEng) throws ProgrammingException {
		Packet request = makeTPRequestPacket(0x7E, 0x15);
		Filter filter = getFilter(request, 2);
		Packet response = sendAndWait(request, filter, getTPModeRequestTimeout(), 3);

		tries++;
		int code = -1;
		if (response != null) {
			code = getResponseCode(response, 2);
			if (code == 255) {
				code = getResponseCode(response, 3);
			}

			if (code == 0) {
				tries = 0;
				vEng.setProductID(new String(response.getData(3, 12)));
				vEng.setEcmSerialNumber(response.getData(15, 12));
				vEng.setFinalTest(response.getData(27, 14));

				VNavEngine.VProgrammingArea area = vEng.getProgrammingArea(DNavEngine.NavAreaTag.STRATEGY);
				if (area != null) {
					area.setTattleTale(response.getData(41, 2));
				}

				area = vEng.getProgrammingArea(DNavEngine.NavAreaTag.CALIBRATION);
				if (area != null) {
					area.setTattleTale(response.getData(43, 2));
				}

				area = vEng.getProgrammingArea(DNavEngine.NavAreaTag.PROTECTIVE);
				if (area != null) {
					area.setTattleTale(response.getData(45, 2));
				}
				return;
			}
		}
		tries = 0;
		throw new ProgrammingException("Unable to Request Module Identity. " + getErrorString(code), code);
	}

	/**
	 * Same reply layout as requestIdentity, written into getVEngine. When a module ID to validate
	 * is set, it must equal the filtered, trimmed serial just stored, or a ProgrammingException is
	 * thrown. Codes 8 and 13 enter TP mode, retry while tries is below 3, and leave TP mode in
	 * finally.
	 */
	private void requestIdentity1() throws ProgrammingException {
		Packet request = makeTPRequestPacket(0x7E, 0x15);
		Filter filter = getFilter(request, 2);
		Packet response = sendAndWait(request, filter, getTPModeRequestTimeout(), 3);

		tries++;
		int code = -1;
		if (response != null) {
			code = getResponseCode(response, 2);
			if (code == 255) {
				code = getResponseCode(response, 3);
			}
			if (code == 0) {
				tries = 0;
				getVEngine().setProductID(new String(response.getData(3, 12)));
				getVEngine().setEcmSerialNumber(response.getData(15, 12));
				logger.info("productID=" + new String(response.getData(3, 12)) + " EcmSN: " + new String(response.getData(15, 12)) + "\n");
				if ((getValidateModuleID() != null) && (!getValidateModuleID().equals(getSerialNumber()))) { throw new ProgrammingException(
						"Module S/N .. not matching [" + getValidateModuleID() + "-" + getSerialNumber() + "]"); }

				getVEngine().setFinalTest(response.getData(27, 14));

				VNavEngine.VProgrammingArea area = getVEngine().getProgrammingArea(DNavEngine.NavAreaTag.STRATEGY);
				if (area != null) {
					area.setTattleTale(response.getData(41, 2));
				}

				area = getVEngine().getProgrammingArea(DNavEngine.NavAreaTag.CALIBRATION);
				if (area != null) {
					area.setTattleTale(response.getData(43, 2));
				}

				area = getVEngine().getProgrammingArea(DNavEngine.NavAreaTag.PROTECTIVE);
				if (area != null) {
					area.setTattleTale(response.getData(45, 2));
				}
				return;
			}
			else if ((code == 8) || (code == 13)) {
				if (tries < 3) {
					try {
						enableTPProgMode();
						requestIdentity1();
					}
					finally {
						requestTPProgMode(false);
					}
					return;
				}
			}
		}

		tries = 0;
		throw new ProgrammingException("Unable to Request EECM Identity. " + getErrorString(code), code);
	}

	/**
	 * Reads part number from bytes 3 to 14 and strategy and calibration identifications from 15 to
	 * 26 and 27 to 38. Any reply returns from the method, with codes 8 and 13 first retrying
	 * inside TP mode; with no reply, code is -1 and it throws.
	 */
	private void requestIdentity2() throws ProgrammingException {
		Packet request = makeTPRequestPacket(0x7E, 0x16);
		Filter filter = getFilter(request, 2);
		Packet response = sendAndWait(request, filter, getDefaultTimeout(), 3);

		tries++;
		int code = -1;
		if (response != null) {
			code = getResponseCode(response, 2);

			if (code == 0) {
				tries = 0;
				getVEngine().setPartNumber(new String(response.getData(3, 12)));

				VNavEngine.VProgrammingArea area = getVEngine().getProgrammingArea(DNavEngine.NavAreaTag.STRATEGY);
				if (area != null) {
					area.setIdentification(new String(response.getData(15, 12)));
				}

				area = getVEngine().getProgrammingArea(DNavEngine.NavAreaTag.CALIBRATION);
				if (area != null) {
					area.setIdentification(new String(response.getData(27, 12)));
				}

				area = getVEngine().getProgrammingArea(DNavEngine.NavAreaTag.PROTECTIVE);
			}
			else if ((code == 8) || (code == 13)) {
				if (tries < 3) {
					try {
						requestTPProgMode(true);
						requestIdentity2();
					}
					finally {
						requestTPProgMode(false);
					}
				}
			}
			return;
		}

		tries = 0;
		ProgrammingException e = new ProgrammingException("Unable to Request Remaining Identity. " + getErrorString(code), code);
		if ((code == 0x01) || (code == 0x0B)) {
			logger.error(e);
		}
		else { throw e; }
	}

	/**
	 * Frame: 0x6D, 0x30 to start or 0x31 to end, three fixed bytes, then the current message gap
	 * truncated to a byte. Status is at byte 3. On success byte 2 becomes the new message gap and
	 * the call sleeps for it, so a reply gap of 50 means a 50 sleep before the next request. Any
	 * other status throws.
	 */
	protected void requestPPProgMode(boolean start) throws ProgrammingException {
		byte[] data = new byte[] { (byte) 0x6D, (byte) (start ? 0x30 : 0x31), (byte) 'I', (byte) 'N', (byte) 'T', (byte) getMessageGap(), (byte) -1,
				(byte) -1 };

		Packet request = makePPRequestPacket(data);
		Filter filter = getFilter(request, 2);
		Packet response = sendAndWait(request, filter, getRequestPPProgModeTimeout(), 3);
		int code = (response == null) ? -1 : getResponseCode(response, 3);
		if (code == 0) {
			setMessageGap(getResponseCode(response, 2));
			if (getMessageGap() > 0) {
				sleep(getMessageGap());
			}
		}
		else {
			throw new ProgrammingException("Error " + (start ? "Starting" : "Ending") + " PP Prog Mode. " + getErrorString(code), code);
		}
	}

	/**
	 * Up to three rounds, each itself a sendAndWait with three tries. No reply throws at once, and
	 * status 0 ends the loop. Code 13 first leaves PP mode, whose own failure throws. Any non-zero
	 * status sleeps 2000 before the next round, and after three failing rounds the last code is
	 * thrown.
	 */
	protected void requestTPProgMode(boolean start) throws ProgrammingException {
		byte[] packetData = new byte[] { (byte) 0x6C, (byte) (start ? 0x30 : 0x31), (byte) 0xC8, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF };

		Packet request = makeTPRequestPacket(packetData);
		int code = 0;
		for (int i = 0; i < 3; i++) {
			Packet response = sendAndWait(request, getFilter(request, 2), getTPModeRequestTimeout(), 3);
			code = (response == null) ? -1 : getResponseCode(response, 3);
			if (code < 0) { throw new ProgrammingException("Error " + (start ? "Starting" : "Ending") + " TP Prog Mode. " + getErrorString(code), code); }

			if (code == 0) {
				break;
			}
			if (code == 13) {
				requestPPProgMode(false);
			}
			sleep(2000);
		}

		if (code != 0) { throw new ProgrammingException("Error " + (start ? "Starting" : "Ending") + " TP Prog Mode. " + getErrorString(code), code); }
	}

	protected Packet sendAndWait(Packet request, Filter filter, int timeOut, int tries) {
		return getBus().sendAndWait(request, filter, timeOut, tries);
	}

	/**
	 * Chooses the timeout by command: erase and logistics get their longer values, identity the
	 * default, and the rest the TP mode timeout. Transfer frames (0x81) also match five bytes, so
	 * a reply must echo the packet number and length.
	 */
	private Packet sendAndWaitNavRequest(Packet request) {
		Filter filter = this.getFilter(request, 2);
		int timeOut = getTPModeRequestTimeout();
		switch (request.get8(0)) {
		case 0x6C: // enter/end program mode
			break;
		case 0x79: // Request Flash Erase
			timeOut = getEraseRequestTimeout();
			break;
		case 0x7A: // Program Logistics Data
			timeOut = getProgramLogisticTimeout();
			break;
		case 0x7B: // Request Download
			break;
		case 0x7E: // identity
			timeOut = getDefaultTimeout();
			break;
		case 0x81: // Transfer data
			filter = this.getFilter(request, 5);
			break;
		}

		return sendAndWait(request, filter, timeOut, 3);
	}

	public void setChunkSize(int chunkSize) {
		memChunkSize = chunkSize;
	}

	protected void setDownloadMessageGap(int downloadMessageGap) {
		this.downloadMessageGap = downloadMessageGap;
	}

	protected void setEngineType(DEngine engineType) {
		if (engineType instanceof DNavEngine) {
			this.dEngine = (DNavEngine) engineType;
		}
		else { throw new IllegalArgumentException("Engine Type must be DNavEngine"); }
	}

	public void setMessageGap(int messageGap) {
		this.messageGap = messageGap;
	}

	public void setParameterBlockEnd(int i) {
		ppBlockEnd = i;
	}

	public void setParameterBlockStart(int i) {
		ppBlockStart = i;
	}

	/**
	 * Builds the progress label from the command byte; 0x7A and 0x7B say "Strategy" only for area
	 * 0x2B and "Calibration" otherwise, and an unlisted command passes a null message.
	 */
	private void setProgress(ProgressListener pl, Packet request, int curPkt) {
		String msg = null;

		switch (request.get8(0)) {
		case 0x6C: // enter/end program mode
			msg = ((request.get8(1) == '1') ? "End" : "Enter") + " Program Mode";
			break;
		case 0x79: // Request Flash Erase
			msg = "Erase Flash ROM";
			break;
		case 0x7A: // Program Logistics Data
			msg = "Program " + ((request.get8(1) == 0x2B) ? "Strategy" : "Calibration") + " Logistic Data";
			break;
		case 0x7B: // Request Download
			msg = "Download " + ((request.get8(1) == 0x2B) ? "Strategy" : "Calibration") + " Data";
			break;
		case 0x7E: // identity
			msg = "Get Module Identity";
			break;
		case 0x81: // data
			msg = "Transfer Data";
			break;
		}

		pl.setProgress(msg, curPkt);
	}

	public void setSkipParameters(int[] skipParameters) {
		this.skipParameters = skipParameters;
	}

	private void setTotalTattleTales(byte[] totalTattleTales) {
		this.totalTattleTales = totalTattleTales;
	}

	protected void setTPPassword(byte[] password) {
		this.tpPassword = password;
	}

	/**
	 * Announces one download session with a 6-byte payload of 3-byte big-endian start address and
	 * 3-byte size. Address 0x010000 with size 0x8000 gives {0x01, 0x00, 0x00, 0x00, 0x80, 0x00}.
	 * Any non-zero status throws with the address in hex.
	 */
	protected void startDownloadSession(VProgrammingArea area, ContiguousMemory memory) throws ProgrammingException {
		int startingAddress = memory.getAddress();
		int totalBytes = memory.getSize();
		byte[] payload = new byte[6];
		System.arraycopy(intToBytes(startingAddress, 3), 0, payload, 0, 3);
		System.arraycopy(intToBytes(totalBytes, 3), 0, payload, 3, 3);
		Packet request = makeTPRequestPacket(0x7B, area, payload);
		Filter filter = getFilter(request, 2);
		Packet response = sendAndWait(request, filter, getTPModeRequestTimeout(), 3);
		int code = response == null ? -1 : getResponseCode(response, 2);

		if (code != 0) {
			throw new ProgrammingException(String.format("Error Starting Download Session at Address 0x%06X. " + getErrorString(code), startingAddress),
					code);
		}
	}

	/**
	 * Sends the block in chunks of at most getChunkSize bytes. Each frame is 0x81, a 2-byte packet
	 * number starting at 1, a 2-byte length, the data, then a 2-byte CRC, so a 1024-byte chunk
	 * makes a 1031-byte frame. Each chunk gets up to three rounds on a non-zero status, but no
	 * reply throws at once. Returns the number of data bytes acknowledged. The local tries shadows
	 * the shared field.
	 */
	protected int transferData(ProgressListener pl, ContiguousMemory mem) throws ProgrammingException {
		MemoryReader cmReader;
		MemoryChunk chunk;
		Packet request;
		Packet response;
		byte[] data;
		int totalBytes = mem.getSize();
		int bytesSent = 0;
		int packetNumber = 1;
		pl.setRange(0, totalBytes);
		int tries;

		cmReader = new ContiguousMemoryChunkingReader(mem, getChunkSize());
		while ((chunk = cmReader.nextChunk()) != null) {
			pl.setProgress("Transferring " + (bytesSent + chunk.getSize()) + " / " + totalBytes, bytesSent);
			int chunkSize = chunk.getSize();
			// Short chunks are only logged; the frame is still built and sent with the real
			// length.
			if (chunkSize < 8) {
				logger.info("Transferring Data that's less than 8 bytes long");
			}

			data = new byte[chunkSize + 7];
			data[0] = (byte) 0x81;
			System.arraycopy(intToBytes(packetNumber, 2), 0, data, 1, 2);
			System.arraycopy(intToBytes(chunkSize, 2), 0, data, 3, 2);
			System.arraycopy(chunk.getData(), 0, data, 5, chunkSize);
			System.arraycopy(generateCRC(chunk.getData()), 0, data, 5 + chunkSize, 2);

			request = makeTPRequestPacket(data);
			tries = 0;
			while (true) {
				response = sendAndWait(request, getFilter(request, 5), getTPModeRequestTimeout(), 3);

				int code = response == null ? -1 : getResponseCode(response, 5);

				tries++;
				if (code == 0) {
					bytesSent += chunkSize;
					packetNumber++;

					if (downloadMessageGap > 0) {
						sleep(downloadMessageGap);
					}
					break;
				}

				if ((tries >= 3) || (code == -1)) { throw new ProgrammingException(String.format(
						"Error Transferring Data Packet " + packetNumber + " for Address 0x%06X. " + getErrorString(code), chunk.getAddress()), code); }
			}
		}
		return bytesSent;
	}

	/**
	 * Listens on a clone of the bus for up to waitMilliseconds for any frame from the ECM address,
	 * and returns either way; the clone is stopped in finally.
	 */
	protected void waitForECMReset(int waitMilliseconds) {
		Bus clone = getBus().clone();
		try {
			clone.setRunning(true);
			clone.wait(new Filter() {
				@Override
				public boolean matches(Packet p) {
					return p.getSourceAddress() == getECMBusAddress();
				}
			}, waitMilliseconds);
		}
		finally {
			clone.setRunning(false);
		}
	}

	/**
	 * Frame: 0x70 (tattle tale) or 0x77 (data), block, level twice, 0xFF, tool serial at 5 to 8,
	 * PP password at 9 to 16, value from 17; a 2-byte value gives 19 bytes. Code 7 (read-only)
	 * returns quietly. Code 2 clears the cached tattle tales so the password is rebuilt, then
	 * retries. Code 0 refreshes the tattle tales. Code -1 or 13 re-enters PP mode, retries and
	 * ends PP mode. Each retry needs tries below 3.
	 */
	private void writeParameter(byte block, byte level, byte[] value, boolean tt) throws ProgrammingException {
		int command = tt ? 0x70 : 0x77;
		byte[] packetData = new byte[17 + value.length];
		packetData[0] = (byte) command;
		packetData[1] = block;
		packetData[2] = level;
		packetData[3] = level;
		packetData[4] = (byte) 0xFF;
		System.arraycopy(getToolSerialNumber(), 0, packetData, 5, 4);
		byte[] ppPassword = getPPPassword(getEcmSerialNumber(), getToolSerialNumber(), getTotalTattleTales(), (byte) command, block, level, level, value);
		System.arraycopy(ppPassword, 0, packetData, 9, 8);
		System.arraycopy(value, 0, packetData, 17, value.length);

		Packet request = makePPRequestPacket(packetData);
		Filter filter = getFilter(request, 4);
		Packet response = sendAndWait(request, filter, getDefaultTimeout(), 3);
		tries++;
		int code = -1;

		if (response != null) {
			code = getResponseCode(response, 4);

			if (code == 7) {
				tries = 0;
				return;
			}
			else if ((code == 2) && (tries < 3)) {
				totalTattleTales = null;
				writeParameter(block, level, value, tt);
				return;
			}
			else if (code == 0) {
				tries = 0;
				setTotalTattleTales(response.getData(5, 2));
				return;
			}
			else if ((code == -1) || (code == 13)) { // NOTE: 13 is when the ECM is in the wrong mode.
				if (tries < 3) {
					requestPPProgMode(true);
					writeParameter(block, level, value, tt);
					requestPPProgMode(false);
					return;
				}
			}
		}
		// With no reply or any other code, a tattle-tale write or code 5 is only logged. A data
		// write throws.
		tries = 0;

		String message = "Error Writing Parameter " + block + ":" + level + (tt ? " TattleTale. " : " Data. ") + getErrorString(code);
		if (tt || (code == 5)) {
			logger.error(message);
		}
		else { throw new ProgrammingException(message, code); }
	}

	/**
	 * A parameter with null data is skipped without any request.
	 */
	protected void writeParameter(NavParameter parameter) throws ProgrammingException {
		if (parameter.getData() != null) {
			writeParameter(parameter.getBlock(), parameter.getLevel(), parameter.getData(), false);
		}
	}

	/**
	 * Builds the write order: the EFRC parameter first, included even outside the block range,
	 * then every other parameter inside the range and not listed in skipParameters. An empty
	 * result returns without touching the ECM. Otherwise this list replaces the engine's
	 * parameters and is written inside PP mode, logging each failure as a warning. The loop keeps
	 * going through eleven failures and stops at the twelfth, since failureCount++ <= 10 holds for
	 * counts 0 to 10.
	 */
	public void writeState(ProgressListener pl, List<NavParameter> parameter) throws ProgrammingException {
		if ((parameter == null) || parameter.isEmpty()) { throw new IllegalArgumentException("Parameters cannot be null or empty"); }
		ArrayList<NavParameter> parms = new ArrayList<NavParameter>();
		/*
		 * Write the EFRC parameter out first.
		 */
		for (Parameter p : parameter) {
			if (p.getId() == getEFRCid()) {
				parms.add((NavParameter) p);
				break;
			}
		}
		NavParameter np;
		for (Parameter p : parameter) {
			if (p.getId() == getEFRCid()) {
				continue;
			}
			np = (NavParameter) p;
			if ((np.getBlock() < getParameterBlockStart()) || (np.getBlock() > getParameterBlockEnd())) {
				continue;
			}
			// If we have some parameters we want to skip
			if (skipParameters != null) {
				boolean bSkip = false;
				// Block 12, level 3 gives 1203, the form skipParameters uses.
				int parNo = np.getBlock() * 100 + np.getLevel();
				for (int i = 0; i < skipParameters.length; i++) {
					if (parNo == skipParameters[i]) {
						bSkip = true;
						break;
					}
				}
				if (bSkip) {
					continue;
				}
			}
			parms.add(np);
		}

		if (parms.size() <= 0) { return; // let's skip if there is nothing to
			// program
		}
		getVEngine().setParameters(parms);

		List<NavParameter> writeFailures = new ArrayList<NavParameter>(getVEngine().getParameters());
		try {
			requestPPProgMode(true);
			byte[] sn = getModuleSerialNumber();
			logger.debug("Using Serial Number " + new String(sn));
			int progress = 0;
			pl.setRange(0, getVEngine().getParameters().size());
			int failureCount = 0;
			for (NavParameter d : getVEngine().getParameters()) {
				try {
					pl.setProgress("Programming " + d.getBlock() + "/" + d.getLevel(), progress++);
					writeParameter(d);
					writeFailures.remove(d);
					continue;
				}
				catch (ProgrammingException e) {
					logException(e, false);
					if (failureCount++ <= 10) {
						continue;
					}
				}
				break;
			}
			// Parameters not reached after the loop stops stay in writeFailures, so they also
			// produce the error message.
			if (writeFailures.isEmpty()) {
				pl.setProgress("Successfully Programmed Parameters", progress);
			}
			else {
				pl.setProgress("Error Programming Parameters", progress);
			}
		}
		finally {
			requestPPProgMode(false);
		}
	
	}

	/**
	 * Holds the identification and three tattle tales taken from the 0x7E reply during
	 * programNavFile; makeNavRequestPacket reads them to build each later record's password.
	 */
	protected class ModuleInfo {
		private byte[] identification;
		private byte[] strategyTattleTale;
		private byte[] calibrationTattleTale;
		private byte[] protectiveTattleTale;

		public ModuleInfo() {
		}

		public ModuleInfo(byte[] id, byte[] strTT, byte[] calTT, byte[] proTT) {
			this.identification = id;
			this.strategyTattleTale = strTT;
			this.calibrationTattleTale = calTT;
			this.protectiveTattleTale = proTT;
		}

		public byte[] getCalibrationTattleTale() {
			return calibrationTattleTale;
		}

		public byte[] getIdentification() {
			return identification;
		}

		public byte[] getProtectiveTattleTale() {
			return protectiveTattleTale;
		}

		public byte[] getStrategyTattleTale() {
			return strategyTattleTale;
		}

		public void setCalibrationTattleTale(byte[] calTT) {
			this.calibrationTattleTale = calTT;
		}

		public void setIdentification(byte[] id) {
			this.identification = id;
		}

		public void setProtectiveTattleTale(byte[] proTT) {
			this.protectiveTattleTale = proTT;
		}

		public void setStrategyTattleTale(byte[] strTT) {
			this.strategyTattleTale = strTT;
		}
	}

	/**
	 * A J1939 request frame (PGN 0xEA00 OR-ed with the destination) whose first three bytes carry
	 * the requested PGN. Its filter accepts a reply whose id equals that PGN and whose source is
	 * the ECM. delayAndRetry returns 300 when an acknowledgement (id & 0xFF00 == 0xE800, byte 4
	 * 0xF9 or 0xFF, bytes 5 to 7 the same PGN) has code 3 in byte 0, -2 for any other
	 * acknowledgement, and -1 for anything else.
	 */
	protected class RequestPacketCAN extends PacketImpl {
		private int requestedPGN;

		public RequestPacketCAN(int pgn) {
			this(pgn, CDRIFFlasher.this.getECMBusAddress());
		}

		public RequestPacketCAN(int pgn, int address) {
			super(Protocol.J1939, 0xEA00 | address, 0xF9, address, 6, 3);
			set24(0, pgn);
			requestedPGN = pgn;
		}

		public Filter getFilter() {
			return new DelayAndRetryFilter() {
				@Override
				public int delayAndRetry(Packet response) {
					int delay = -1;
					if (isExpectedResponse(response)) {
						switch (CDRIFFlasher.this.getResponseCode(response, 0)) {
						case 3:
							delay = 300;
							break;
						default:
							delay = -2;
							break;
						}
					}
					return delay;
				}

				private boolean isExpectedResponse(Packet response) {
					return ((response.getSourceAddress() == CDRIFFlasher.this.getECMBusAddress()) && ((response.getId() & 0xFF00) == 0xE800)
							&& ((CDRIFFlasher.this.getResponseCode(response, 4) == 0xF9) || (CDRIFFlasher.this.getResponseCode(response, 4) == 0xFF))
							&& (requestedPGN == response.get24(5)));
				}

				public boolean matches(Packet response) {
					return (requestedPGN == response.getId()) && (response.getSourceAddress() == CDRIFFlasher.this.getECMBusAddress());
				}
			};
		}
	}
}
