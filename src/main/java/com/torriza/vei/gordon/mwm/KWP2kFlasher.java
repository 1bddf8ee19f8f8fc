/*
 * Implements the KWP2000 side of flashing over ISO 15765. sendRequest sends one request and waits
 * for the answer, sendCheckedRequest turns a negative answer into a ProgrammingException, and
 * requestDownload followed by transferData moves a block into the module. setEngineType, called
 * from the base constructor, stores the DMWMEngine that supplies both addresses for every request.
 * The identity getters use readECUIdentification and return null on any failure.
 */
package com.torriza.vei.gordon.mwm;

import com.torriza.vei.gordon.DEngine;
import com.torriza.vei.gordon.EngineFlasher;
import com.torriza.vei.gordon.Flasher;
import com.torriza.vei.util.mem.ContiguousMemoryChunkingReader;

import itec.util.ProgressListener;
import itec.util.adapter.Bus;
import itec.util.adapter.ISO15765Translator;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.adapter.SAEString;
import itec.util.mem.ContiguousMemory;
import itec.util.mem.MemoryChunk;

/**
 * A flasher for modules that speak KWP2000 (ISO 14230-3) on ISO 15765, with the module's
 * identity read through readECUIdentification and the standard download services.
 */
public abstract class KWP2kFlasher extends EngineFlasher<KWP2kState> {

	/**
	 * These are the readECUIdentification option bytes for the serial number, VIN and software
	 * number.
	 */
	private static final int SERIAL_NUMBER = 0x8C;
	private static final int VIN = 0x90;
	private static final int SOFTWARE_NUMBER = 0x94;

	private DMWMEngine dEngine;
	private VMWMEngine vEngine;
	/**
	 * Data bytes per transferData request, set from the module's answer in requestDownload; it is
	 * 0 until then, so transferData must follow requestDownload.
	 */
	private int maximumBlockLength;

	public KWP2kFlasher(Bus bus, DEngine dEngine) {
		super(bus, dEngine);
	}

	@Override
	protected void setEngineType(DEngine engineType) {
		// Rejecting any other definition makes newInstance fail with IllegalArgumentException for
		// a module whose flasher and kind do not match.
		if (!(engineType instanceof DMWMEngine)) {
			throw new IllegalArgumentException("Engine Type must be DMWMEngine");
		}
		dEngine = (DMWMEngine) engineType;
		vEngine = new VMWMEngine(dEngine);
	}

	public VMWMEngine getVEngine() {
		return vEngine;
	}

	public int getMaximumBlockLength() {
		return maximumBlockLength;
	}

	public void setMaximumBlockLength(int maximumBlockLength) {
		this.maximumBlockLength = maximumBlockLength;
	}

	/**
	 * 0 for a positive answer, the negative response code for a negative one (0x7F, service,
	 * code), -1 for none.
	 */
	public int getReturnCode(Packet response) {
		if (response == null) {
			return -1;
		}
		// A negative answer reads 0x7F, service, code: for example, 7F 36 72 gives 0x72, which
		// getErrorString shows as "Error 114: Transfer Aborted". Any other first byte counts as
		// positive.
		return response.get8(0) == 0x7F ? response.get8(2) : 0;
	}

	public String getErrorString(int code) {
		String text;
		switch (code) {
		case -1:
			text = "No Response from ECU";
			break;
		case 0x10:
			text = "General Reject";
			break;
		case 0x11:
			text = "Service Not Supported";
			break;
		case 0x12:
			text = "Sub-Function Not Supported / Invalid Format";
			break;
		case 0x21:
			text = "Busy, Repeat Request";
			break;
		case 0x22:
			text = "Conditions Not Correct / Request Sequence Error";
			break;
		case 0x23:
			text = "Routine Not Complete";
			break;
		case 0x31:
			text = "Request Out Of Range";
			break;
		case 0x33:
			text = "Security Access Denied";
			break;
		case 0x35:
			text = "Invalid Key";
			break;
		case 0x36:
			text = "Exceeded Number Of Attempts";
			break;
		case 0x37:
			text = "Required Time Delay Not Expired";
			break;
		case 0x40:
			text = "Download Not Accepted";
			break;
		case 0x42:
			text = "Cannot Download To Specified Address";
			break;
		case 0x43:
			text = "Cannot Download Number Of Bytes Requested";
			break;
		case 0x71:
			text = "Transfer Suspended";
			break;
		case 0x72:
			text = "Transfer Aborted";
			break;
		case 0x77:
			text = "Block Transfer Data Checksum Error";
			break;
		case 0x80:
			text = "Service Not Supported In Active Diagnostic Session";
			break;
		default:
			text = "Unknown Return Code";
		}
		// The code is printed in decimal, while the cases above are written in hex.
		return "Error " + code + ": " + text;
	}

	/**
	 * Sends one KWP2000 request to the module and waits up to 7 s for its answer.
	 *
	 * @return the answer, or null when none came
	 */
	protected Packet sendRequest(byte... data) {
		// A new translator is made for each request, between the module's address and the tool's.
		ISO15765Translator translator = new ISO15765Translator(getBus(), dEngine.getBusAddress(), dEngine.getToolAddress(), 3100, 120);
		return translator.sendAndWait(PacketImpl.newKWP2000(false, dEngine.getBusAddress(), dEngine.getToolAddress(), 0L, data), 7000);
	}

	/**
	 * Sends the request and returns its positive answer.
	 *
	 * @throws ProgrammingException with the module's code when the answer is not positive
	 */
	protected Packet sendCheckedRequest(byte... data) throws Flasher.ProgrammingException {
		Packet response = sendRequest(data);
		int code = getReturnCode(response);
		if (code != 0) {
			throw new Flasher.ProgrammingException(getErrorString(code), code);
		}
		return response;
	}

	/**
	 * requestDownload (0x34) of the block, uncompressed; the module's maximum block length, less
	 * the service byte, becomes the size of the transfers.
	 */
	protected void requestDownload(ContiguousMemory memory) throws Flasher.ProgrammingException {
		// Eight bytes: the service at 0, the 24-bit address at 1 to 3, byte 4 left 0 as the
		// uncompressed format, and the 24-bit size at 5 to 7. The packet's own addresses are 0
		// because only its data is sent.
		PacketImpl request = PacketImpl.newKWP2000(false, 0, 0, 0L, new byte[8]);
		request.set8(0, 0x34);
		request.set24BigEndian(1, memory.getAddress());
		request.set24BigEndian(5, memory.getSize());
		// Byte 1 of the answer counts the 0x36 service byte too. For example, 0x82 gives 129 data
		// bytes per transfer, which makes 130 bytes with the service byte.
		setMaximumBlockLength(sendCheckedRequest(request.getData()).get8(1) - 1);
	}

	/**
	 * transferData (0x36) of the block in pieces of the maximum block length, each sent again
	 * while the module answers busy. A cancel stops it between pieces.
	 *
	 * @return the bytes sent
	 */
	protected int transferData(ProgressListener pl, ContiguousMemory memory) throws Flasher.ProgrammingException {
		pl.setRange(0, memory.getSize());
		ContiguousMemoryChunkingReader reader = new ContiguousMemoryChunkingReader(memory, getMaximumBlockLength());
		int bytesSent = 0;
		MemoryChunk chunk;
		while (((chunk = reader.nextChunk()) != null) && !pl.isCanceled()) {
			byte[] data = new byte[chunk.getSize() + 1];
			data[0] = 0x36;
			System.arraycopy(chunk.getData(), 0, data, 1, chunk.getSize());
			Packet response;
			// Resends the same piece while the answer is busy (0x21); any other answer, or none
			// (-1), leaves the loop.
			do {
				response = sendRequest(data);
			} while (getReturnCode(response) == 0x21);
			// No answer (-1) or any negative code ends the transfer with that code; the bytes
			// already sent are reported only through the listener.
			if (getReturnCode(response) != 0) {
				throw new Flasher.ProgrammingException(getErrorString(getReturnCode(response)), getReturnCode(response));
			}
			bytesSent += chunk.getSize();
			pl.setProgress("Transferring " + bytesSent + " / " + memory.getSize(), bytesSent);
		}
		// This is less than the block's size only when the listener was cancelled before the end.
		return bytesSent;
	}

	/**
	 * readECUIdentification (0x1A) of one option, as text, or null when the module gives none.
	 */
	private String readIdentification(int option) {
		Packet response = sendRequest((byte) 0x1A, (byte) option);
		// A null answer gives code -1, so the length check never sees null. The text starts at
		// byte 2, after the positive service byte and the echoed option.
		if ((getReturnCode(response) != 0) || (response.getLength() < 2)) {
			return null;
		}
		return SAEString.filter(new String(response.getData(2, response.getLength() - 2))).trim();
	}

	@Override
	public String getSerialNumber() {
		return readIdentification(SERIAL_NUMBER);
	}

	@Override
	public String getSoftwareID() {
		return readIdentification(SOFTWARE_NUMBER);
	}

	@Override
	public String[] getSoftwareIDs(String moduleType) {
		String id = getSoftwareID();
		// Wraps the single software number; a module that gives none yields null, not an empty
		// array.
		return id == null ? null : new String[] { id };
	}

	@Override
	public String getVIN() {
		return readIdentification(VIN);
	}
}
