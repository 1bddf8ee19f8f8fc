/*
 * Reflashes and reads or writes adjustment values on an engine control unit over KWP2000 carried
 * by an ISO 15765 translator. Every request goes through sendAndWait, which wraps raw service
 * bytes in a packet from the fixed source to the fixed destination address. sendAndWaitAndCheck
 * turns a nonzero return code into a ProgrammingException. program, readState and writeState each
 * first unlock the unit through setEngineMode. Flashing then runs erase, download request, block
 * transfer, transfer exit and checksum compare for each area, and ends with a reset.
 */
package com.torriza.vei.gordon.mwm;

import com.torriza.vei.gordon.DEngine;
import com.torriza.vei.gordon.Flasher;
import com.torriza.vei.util.SubProgressListener;
import com.torriza.vei.util.mem.ContiguousMemoryChunkingReader;

import itec.util.ProgressListener;
import itec.util.adapter.Bus;
import itec.util.adapter.ISO15765Translator;
import itec.util.adapter.Packet;
import itec.util.adapter.PacketImpl;
import itec.util.mem.ContiguousMemory;
import itec.util.mem.MemoryChunk;
import itec.util.mem.MemoryReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class P1090Flasher extends KWP2kFlasher {

	/**
	 * Each mode pairs the access level sent in the seed request with the session id sent
	 * afterwards and the mask used to turn the seed into a key.
	 */
	private enum EngineMode {
		ECU_PROGRAMMING_MODE(133, 7, 779317493),
		ECU_ADJUSTMENT_MODE(135, 11, 1884254909);

		public static EngineMode[] copyValues() {
			return values().clone();
		}

		public static EngineMode fromName(String name) {
			return Enum.valueOf(EngineMode.class, name);
		}

		private final int requestId;
		private final int accessMode;
		private final int seedMask;

		EngineMode(int requestId, int accessMode, int seedMask) {
			this.requestId = requestId;
			this.accessMode = accessMode;
			this.seedMask = seedMask;
		}

		public int getAccessMode() {
			return accessMode;
		}

		public int getRequestId() {
			return requestId;
		}

		/**
		 * Shifts the seed left 35 times and XORs in seedMask each time a set top bit falls out, so
		 * a seed of 0 always yields key 0.
		 */
		public int computeKey(int seed) {
			int key = seed;
			for (int i = 0; i < 35; ++i) {
				boolean bit = (key & 0x80000000) != 0;
				key <<= 1;
				if (bit)
					key ^= seedMask;
			}

			return key;
		}
	}

	private static final Logger logger = Logger.getLogger(P1090Flasher.class);

	private static final int SOURCE_ADDRESS = 0X00;
	private static final int DESTINATION_ADDRESS = 0XFA;

	private static final byte ERASE_FLASH_SERVICE_ID = 0x02;
	private static final byte LID_WRITE_SERVICE_ID = 0x3B;
	private static final byte COMPARE_CHECKSUM_SERVICE_ID = 0x01;

	private static PacketImpl makeKWP2KPacket(byte... bytes) {
		return PacketImpl.newKWP2000(false, SOURCE_ADDRESS, DESTINATION_ADDRESS, 0L, bytes);
	}

	/**
	 * Builds a new array with the given bytes first, so prepending 54 to {a, b} gives {54, a, b};
	 * neither input is modified.
	 */
	private static byte[] prependBytes(byte[] arrayToPrependTo, byte... bytes) {
		byte[] prependedArray = new byte[arrayToPrependTo.length + bytes.length];
		System.arraycopy(bytes, 0, prependedArray, 0, bytes.length);
		System.arraycopy(arrayToPrependTo, 0, prependedArray, bytes.length, arrayToPrependTo.length);

		return prependedArray;
	}

	private final ISO15765Translator translator;

	public P1090Flasher(Bus bus, DEngine dEngine) {
		super(bus, dEngine);

		translator = new ISO15765Translator(getBus(), SOURCE_ADDRESS, DESTINATION_ADDRESS, 3100, 120);
	}

	/**
	 * Sums the bytes as unsigned values, so bytes 0xFF and 0x01 add up to 256. A range at address
	 * 0x1000 with size 0x100 is reported with end address 0x10FF.
	 */
	private void compareChecksum(ContiguousMemory memory) throws Flasher.ProgrammingException {
		int checksum = 0;
		for (byte b : memory.getData())
			checksum += 0xff & b;

		PacketImpl request = makeKWP2KPacket((byte) 49, COMPARE_CHECKSUM_SERVICE_ID);
		request.set24BigEndian(2, memory.getAddress());
		request.set24BigEndian(5, memory.getAddress() + memory.getSize() - 1);
		request.set16BigEndian(8, checksum);

		// After the routine is started, its result is fetched with service 51 until the code is no
		// longer 35. A negative reply at that point aborts the flash.
		sendAndWaitAndCheck(request.getData());
		Packet response;
		// Poll for the routine result until the ECU stops reporting 35.
		do {
			response = sendAndWait((byte) 51, COMPARE_CHECKSUM_SERVICE_ID);
		} while (getReturnCode(response) == 35);

		if (isNack(response))
			throw new Flasher.ProgrammingException(getErrorString(getReturnCode(response)), getReturnCode(response));
	}

	/**
	 * Starts the erase routine for the area's start and end addresses. It then polls every 500 ms
	 * while the return code is 251.
	 */
	private void eraseFlash(VMWMEngine.VProgrammingArea area) throws Flasher.ProgrammingException {
		PacketImpl packet = makeKWP2KPacket((byte) 49, ERASE_FLASH_SERVICE_ID);
		packet.set24BigEndian(2, area.getStartAddress());
		packet.set24BigEndian(5, area.getEndAddress());

		sendAndWaitAndCheck(packet.getData());
		Packet response;
		do {
			sleep(500);
			response = sendAndWait((byte) 51, ERASE_FLASH_SERVICE_ID);
		} while (getReturnCode(response) == 251);

		// Return code 253 restarts the whole erase.
		if (isNack(response) && getReturnCode(response) == 253)
			eraseFlash(area);
		else if (isNack(response))
			throw new Flasher.ProgrammingException(getErrorString(getReturnCode(response)), getReturnCode(response));
	}

	/**
	 * A reply whose first byte is 127 is the KWP2000 negative response; every other reply is
	 * treated as positive.
	 */
	private boolean isNack(Packet packet) {
		return packet.get8(0) == 127;
	}

	@Override
	public void program(ProgressListener progressListener, MemoryReader memoryReader) throws Flasher.ProgrammingException {
		// Bind the memory reader.
		getVEngine().setMemoryReader(memoryReader);

		// Areas are handled in this list order, which fixes the order in which they are erased and
		// written.
		List<VMWMEngine.VProgrammingArea> areas = Arrays.asList(
				getVEngine().getProgrammingArea(DMWMEngine.MWMAreaTag.PROTECTIVE),
				getVEngine().getProgrammingArea(DMWMEngine.MWMAreaTag.CODE),
				getVEngine().getProgrammingArea(DMWMEngine.MWMAreaTag.DATA),
				getVEngine().getProgrammingArea(DMWMEngine.MWMAreaTag.VDS)
				);

		// Compute the total size of the download in bytes.
		int size = 0;
		for (VMWMEngine.VProgrammingArea area : areas)
			for (ContiguousMemory memory : area.getMemoryList())
				size += memory.getSize();

		// Initialize the progress bar.
		progressListener.setRange(0.0, size);
		// size is reused as the running byte offset, so each chunk's sub-listener spans from the
		// old offset to the new one. For chunks of 100 and 50 bytes that gives 0 to 100, then 100
		// to 150.
		size = 0;

		// Set the diagnostic session type.
		setEngineMode(EngineMode.ECU_PROGRAMMING_MODE);

		for (VMWMEngine.VProgrammingArea area : areas) {
			progressListener.setProgress("Erasing " + area + "...", size);
			eraseFlash(area);
			for (ContiguousMemory chunk : area.getMemoryList()) {
				requestDownload(chunk);
				// A short count means the transfer was cancelled, and the method returns without
				// transfer exit, checksum or reset.
				if (transferData(new SubProgressListener(progressListener, size, size += chunk.getSize()), chunk) < chunk.getSize())
					return;
				// Each chunk is closed with service 55 before the next download request.
				sendAndWaitAndCheck((byte) 55);
			}
			compareChecksum(area.getMemory());
		}

		// Tell the ECU to reset.
		sendAndWaitAndCheck((byte) 17, (byte) 1);
		// The 15 second pause leaves the unit time to restart after the reset request.
		sleep(15000);
	}

	@Override
	public KWP2kState readState(ProgressListener progressListener) throws Flasher.ProgrammingException {
		KWP2kState state = new KWP2kState();
		state.parameters = new ArrayList<MWMParameter>();
		progressListener.setRange(0.0, 256.0);

		setEngineMode(EngineMode.ECU_ADJUSTMENT_MODE);
		// All 256 local identifiers are tried. The cast to byte keeps the bit pattern for ids
		// above 127.
		for (int id = 0; id < 256; ++id) {
			progressListener.setProgress("Reading LID " + id + "...", id);

			Packet response;
			do {
				response = sendAndWait((byte) 33, (byte)id);
			} while (getReturnCode(response) == 33);

			// Codes 18 and 51 only mean that the LID can't be read and it is skipped. Any other
			// negative reply ends the whole read.
			if (isNack(response))
				switch (getReturnCode(response)) {
				case 18:
				case 51:
					logger.debug("Can't read LID '" + id + "'.");
					break;
				default:
					throw new Flasher.ProgrammingException(getErrorString(getReturnCode(response)), getReturnCode(response));
				}
			else
				state.parameters.add(new MWMParameter(id, response.getData()));
		}

		return state;
	}

	@Override
	protected void requestDownload(ContiguousMemory memory) throws Flasher.ProgrammingException {
		PacketImpl packet = makeKWP2KPacket((byte) 52);
		packet.set24BigEndian(1, memory.getAddress());
		packet.set8(4, 0);
		packet.set24BigEndian(5, memory.getSize());

		Packet response = sendAndWaitAndCheck(packet.getData());
		// One byte of each block is kept for the service id that transferData prepends. A reply
		// byte of 129 allows 128 data bytes per block.
		setMaximumBlockLength(response.get8(1) - 1);
	}

	private Packet sendAndWait(byte... data) {
		return translator.sendAndWait(makeKWP2KPacket(data), 7000);
	}

	private Packet sendAndWaitAndCheck(byte... data) throws Flasher.ProgrammingException {
		Packet response = sendAndWait(data);

		int code = getReturnCode(response);
		if (code != 0x00)
			throw new Flasher.ProgrammingException(getErrorString(code), code);

		return response;
	}

	/**
	 * Requests a seed at the mode's access level. Negative code 16 retries the whole exchange
	 * after one second, with no retry limit.
	 */
	private void setEngineMode(EngineMode engineMode) throws Flasher.ProgrammingException {
		byte accessMode = (byte)engineMode.getAccessMode();
		Packet response = sendAndWait((byte) 39, accessMode);
		if (isNack(response)) {
			switch (getReturnCode(response)) {
			case 16:
				sleep(1000);
				setEngineMode(engineMode);
				return;
			default:
				throw new Flasher.ProgrammingException(getErrorString(getReturnCode(response)), getReturnCode(response));
			}
		} else if (response.get32BigEndian(2) == 0) {
			sendAndWaitAndCheck((byte) 16, (byte)engineMode.getRequestId());
			System.out.println("ROBIN: Already in access mode.");
			return;
		}

		// Answer the seed with the computed key.
		PacketImpl request = makeKWP2KPacket((byte) 39, (byte)(accessMode + 1));
		request.set32BigEndian(2, engineMode.computeKey((int)response.get32BigEndian(2)));
		response = sendAndWait(request.getData());

		// Code 55 restarts from a fresh seed after one second; any other negative reply aborts.
		if (isNack(response)) {
			switch (getReturnCode(response)) {
			case 55:
				sleep(1000);
				setEngineMode(engineMode);
				return;
			default:
				throw new Flasher.ProgrammingException(getErrorString(getReturnCode(response)), getReturnCode(response));
			}
		}

		sendAndWaitAndCheck((byte) 16, (byte)engineMode.getRequestId());
		System.out.println("ROBIN: Entered diagnostic session.");
	}

	@Override
	protected int transferData(ProgressListener progressListener, ContiguousMemory contiguousMemory) throws Flasher.ProgrammingException {
		progressListener.setRange(0.0, contiguousMemory.getSize());
		Packet response;
		MemoryChunk chunk;
		byte[] data;
		int bytesSent = 0;
		// Chunks are cut to the block length set by the last requestDownload, so that call has to
		// come first.
		ContiguousMemoryChunkingReader reader = new ContiguousMemoryChunkingReader(contiguousMemory, getMaximumBlockLength());

		// Cancellation is checked before each chunk, so chunks already sent still count in the
		// returned total.
		while ((chunk = reader.nextChunk()) != null) {
			if (progressListener.isCanceled())
				break;

			bytesSent += chunk.getSize();
			progressListener.setProgress("Transferring " + bytesSent + " / " + contiguousMemory.getSize(), bytesSent);
			data = prependBytes(chunk.getData(), (byte) 54);
			// Each block is resent every 250 ms while the unit answers 33; a negative reply with
			// any other code aborts.
			for (;;) {
				sleep(250);
				response = sendAndWait(data);
				if (getReturnCode(response) == 33)
					continue;
				if (isNack(response))
					throw new Flasher.ProgrammingException(getErrorString(getReturnCode(response)), getReturnCode(response));
				break;
			}
		}

		return bytesSent;
	}

	@Override
	public void writeState(ProgressListener progressListener, KWP2kState state) throws Flasher.ProgrammingException {
		if (state.parameters.isEmpty())
			return;

		setEngineMode(EngineMode.ECU_ADJUSTMENT_MODE);

		for (MWMParameter parameter : state.parameters) {
			progressListener.setProgress("Writing LID " + parameter.getId() + "...", state.parameters.indexOf(parameter));

			// The stored read reply is copied so the parameter isn't altered. Its first byte is
			// overwritten with the write service id to form the request.
			byte[] data = Arrays.copyOf(parameter.getData(), parameter.getData().length);
			data[0] = LID_WRITE_SERVICE_ID;

			Packet response;
			do {
				response = sendAndWait(data);
			} while (getReturnCode(response) == 33);

			int returnCode = getReturnCode(response);
			// Codes 18 and 34 are only logged so the remaining LIDs are still written. The
			// progress value comes from indexOf, which gives the first equal entry.
			if (isNack(response) && returnCode != 18 && returnCode != 34)
				throw new Flasher.ProgrammingException(getErrorString(getReturnCode(response)), getReturnCode(response));
			else if (isNack(response))
				logger.debug("Error writing LID '" + parameter.getId() + "': " + getErrorString(getReturnCode(response)));
		}
	}
}
