/*
 * Flashes an NP600 module and saves or restores its LIDs, sending KWP2000 requests through the
 * KWP2kFlasher base. program binds the image, enters the programming session, unlocks, erases and
 * downloads each area that has data, then resets the module. readState reads the configured LIDs
 * into a KWP2kState. writeState unlocks, then writes those saved answers back. The password source
 * is called on every unlock and is never cached.
 */
package com.torriza.vei.gordon.mwm;

import com.torriza.vei.gordon.DEngine;
import com.torriza.vei.gordon.Flasher;
import com.torriza.vei.util.SubProgressListener;

import itec.util.ProgressListener;
import itec.util.adapter.Bus;
import itec.util.adapter.Packet;
import itec.util.mem.ContiguousMemory;
import itec.util.mem.MemoryReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Flashes the NP600 module. Security access is answered with the programming password the engine
 * gives; the adjustable state is the given list of LIDs.
 */
public class NP600Flasher extends KWP2kFlasher {

	private static final Logger logger = Logger.getLogger(NP600Flasher.class);

	private final Callable<byte[]> programmingPasswordCallable;
	/**
	 * Each LID is sent as a single byte, so values above 255 keep only their low 8 bits.
	 */
	private final List<Integer> lids;

	public NP600Flasher(Bus bus, DEngine dEngine, Callable<byte[]> programmingPasswordCallable, List<Integer> lids) {
		super(bus, dEngine);
		this.programmingPasswordCallable = programmingPasswordCallable;
		this.lids = lids;
	}

	/**
	 * securityAccess (0x27): the seed is asked for and, unless it is 0 (already unlocked), the
	 * programming password is sent as the key.
	 */
	private void unlock() throws Flasher.ProgrammingException {
		Packet seed = sendCheckedRequest((byte) 0x27, (byte) 0x01);
		// Bytes 2 to 5 of the answer are taken as the seed. An answer shorter than 6 bytes, or a
		// nonzero seed, goes on to send the key.
		if ((seed.getLength() >= 6) && (seed.get32BigEndian(2) == 0)) {
			return;
		}
		byte[] password;
		try {
			// Any exception from the source, checked or not, becomes a ProgrammingException with
			// the cause attached.
			password = programmingPasswordCallable.call();
		}
		catch (Exception e) {
			throw new Flasher.ProgrammingException("No programming password for the ECU.", e);
		}
		// The request is 0x27 0x02 followed by the password bytes as given, so a 4-byte password
		// makes a 6-byte request.
		byte[] key = new byte[password.length + 2];
		key[0] = 0x27;
		key[1] = 0x02;
		System.arraycopy(password, 0, key, 2, password.length);
		sendCheckedRequest(key);
	}

	/**
	 * In the programming session and unlocked: each area that the image has data for is erased
	 * (routine 0x02 over the area), then each of its blocks is downloaded; then the module is
	 * reset.
	 */
	@Override
	public void program(ProgressListener pl, MemoryReader memoryReader) throws Flasher.ProgrammingException {
		// The image is bound first, and the areas' memory lists are read only after that.
		getVEngine().setMemoryReader(memoryReader);
		List<VMWMEngine.VProgrammingArea> areas = new ArrayList<VMWMEngine.VProgrammingArea>();
		int size = 0;
		// The first pass keeps areas that exist and hold data, and totals their bytes so the
		// progress range covers every block. For example, blocks of 0x1000 and 0x800 give a range
		// of 0 to 0x1800.
		for (DMWMEngine.MWMAreaTag tag : DMWMEngine.MWMAreaTag.values()) {
			VMWMEngine.VProgrammingArea area = getVEngine().getProgrammingArea(tag);
			if ((area != null) && !area.getMemoryList().isEmpty()) {
				areas.add(area);
				for (ContiguousMemory memory : area.getMemoryList()) {
					size += memory.getSize();
				}
			}
		}
		pl.setRange(0, size);
		// From here on, size is reused as the running byte offset for the progress bar.
		size = 0;

		// unlock sends its seed request inside this session, and no erase is sent before both
		// steps succeed.
		sendCheckedRequest((byte) 0x10, (byte) 0x85);
		unlock();
		for (VMWMEngine.VProgrammingArea area : areas) {
			pl.setProgress("Erasing " + area + "...", size);
			// The erase request is 0x31 0x02, then start and end addresses as three big-endian
			// bytes each. For example, 0x010000 to 0x01FFFF gives 31 02 01 00 00 01 FF FF.
			byte[] erase = new byte[] { 0x31, 0x02, 0, 0, 0, 0, 0, 0 };
			System.arraycopy(bigEndian24(area.getStartAddress()), 0, erase, 2, 3);
			System.arraycopy(bigEndian24(area.getEndAddress()), 0, erase, 5, 3);
			sendCheckedRequest(erase);
			for (ContiguousMemory memory : area.getMemoryList()) {
				requestDownload(memory);
				// Java evaluates arguments left to right, so the sub-listener spans from the old
				// offset to the offset after this block, and size keeps the new total. A short
				// transfer returns at once, with no transfer exit, no later blocks and no reset.
				if (transferData(new SubProgressListener(pl, size, size += memory.getSize()), memory) < memory.getSize())
					return;
				// requestTransferExit closes this block before the next requestDownload.
				sendCheckedRequest((byte) 0x37);
			}
		}
		// The reset is reached only when every block of every area transferred in full.
		sendCheckedRequest((byte) 0x11, (byte) 0x01);
	}

	/**
	 * Only the low 24 bits are kept, so 0x12345678 gives 34 56 78.
	 */
	private static byte[] bigEndian24(int value) {
		return new byte[] { (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/**
	 * Each LID of the list read with readDataByLocalIdentifier (0x21); LIDs the module does not
	 * have (sub-function not supported, out of range) are left out.
	 */
	@Override
	public KWP2kState readState(ProgressListener pl) throws Flasher.ProgrammingException {
		KWP2kState state = new KWP2kState();
		state.parameters = new ArrayList<MWMParameter>();
		// Progress moves one step per LID, including LIDs the module turns out not to have.
		pl.setRange(0, lids.size());
		int progress = 0;
		for (int lid : lids) {
			pl.setProgress("Reading LID " + lid + "...", progress++);
			// sendRequest is used rather than sendCheckedRequest so that negative answers come
			// back as a code to sort here.
			Packet response = sendRequest((byte) 0x21, (byte) lid);
			int code = getReturnCode(response);
			if (code == 0) {
				// The whole answer is kept, because writeState later turns it into the write
				// request.
				state.parameters.add(new MWMParameter(lid, response.getData()));
			}
			else if ((code == 0x12) || (code == 0x31)) {
				logger.debug("Can't read LID '" + lid + "'.");
			}
			else {
				// Any other refusal aborts the read and drops the LIDs already gathered.
				throw new Flasher.ProgrammingException(getErrorString(code), code);
			}
		}
		return state;
	}

	/**
	 * Unlocked, each saved answer is written back with writeDataByLocalIdentifier (0x3B) in
	 * place of its first byte; LIDs the module refuses for their value or the conditions are
	 * left as they are.
	 */
	@Override
	public void writeState(ProgressListener pl, KWP2kState state) throws Flasher.ProgrammingException {
		// With nothing to write, the method returns before unlock, so no security exchange
		// happens.
		if (state.parameters.isEmpty()) {
			return;
		}
		unlock();
		pl.setRange(0, state.parameters.size());
		int progress = 0;
		for (MWMParameter parameter : state.parameters) {
			pl.setProgress("Writing LID " + parameter.getId() + "...", progress++);
			// The copy leaves the saved answer unchanged, so the same state can be written again.
			byte[] data = Arrays.copyOf(parameter.getData(), parameter.getData().length);
			data[0] = 0x3B;
			int code = getReturnCode(sendRequest(data));
			// 0x22 is skipped here as well, on top of the two codes readState skips.
			if ((code == 0x12) || (code == 0x22) || (code == 0x31)) {
				logger.debug("Error writing LID '" + parameter.getId() + "': " + getErrorString(code));
			}
			else if (code != 0) {
				throw new Flasher.ProgrammingException(getErrorString(code), code);
			}
		}
	}
}
