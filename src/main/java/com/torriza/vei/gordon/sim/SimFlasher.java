/*
 * Simulates an engine flasher without using the bus: identity queries return fixed strings, and
 * program, readState and writeState only report progress to the listener, with sleeps between
 * steps. Parameters live in memory as a list. readState lazily fills it with 100 random two-byte
 * values, and writeState replaces it with the SimParameter entries it is given, so a later
 * readState returns whatever was last written.
 */
package com.torriza.vei.gordon.sim;

import com.torriza.vei.gordon.DEngine;
import com.torriza.vei.gordon.EngineFlasher;

import itec.util.ProgressListener;
import itec.util.adapter.Bus;
import itec.util.mem.MemoryChunk;
import itec.util.mem.MemoryReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SimFlasher extends EngineFlasher<List<SimFlasher.SimParameter>> {

	public static final class SimParameter implements Parameter {

		private static final long serialVersionUID = -8836915517497731293L;
		private byte[] data;
		private int id;

		private SimParameter(int id, byte[] data) {
			super();
			this.id = id;
			this.data = data;
		}

		@Override
		public byte[] getData() {
			return data;
		}

		@Override
		public int getId() {
			return id;
		}
	}

	private static String softwareID = "PVP18005";
	private List<SimParameter> simParameters = null;

	public SimFlasher(Bus bus, DEngine dEngine) {
		super(bus, dEngine);
	}

	/**
	 * Built on first use and then kept, so repeated reads return the same random values until
	 * writeState replaces them.
	 */
	private List<SimParameter> getParameters() {
		if (simParameters == null) {
			Random random = new Random();
			simParameters = new ArrayList<SimParameter>();
			for (int i = 0; i < 100; ++i) {
				byte[] bytes = new byte[2];
				random.nextBytes(bytes);
				SimParameter p = new SimParameter(i, bytes);
				simParameters.add(p);
			}
		}

		return simParameters;
	}

	@Override
	public String getSerialNumber() {
		return "1B-AD-C0-FF-EE";
	}

	@Override
	public String getSoftwareID() {
		return softwareID;
	}

	@Override
	public String[] getSoftwareIDs(String moduleType) {
		return null;
	}

	@Override
	public String getVIN() {
		return "1MGCX00T3YF314159";
	}

	@Override
	public void program(ProgressListener pl, MemoryReader memoryReader) {

		// The reader is drained only to total the chunk sizes; the chunks themselves are not kept.
		int maxProgress = 0;
		MemoryChunk chunk;
		while ((chunk = memoryReader.nextChunk()) != null) {
			maxProgress += chunk.getSize();
		}

		pl.setRange(0, maxProgress);

		// Each byte is one progress step, at 10 ms for images over 1000 bytes and 100 ms
		// otherwise, so 2000 bytes take about 20 seconds.
		int sleepTime = maxProgress > 1000 ? 10 : 100;

		pl.setProgress("Programming ECU", 0);

		for (int i = 0; i < maxProgress; ++i) {
			pl.setProgress("Transferring Segment " + i + "/" + maxProgress, i);
			sleep(sleepTime);
		}

		pl.setProgress("Success Programming ECU", maxProgress);
	}

	@Override
	public List<SimParameter> readState(ProgressListener pl) {
		int maxProgress = getParameters().size();
		pl.setRange(0, maxProgress);
		pl.setProgress("Reading Parameters", 0);

		int progress = 0;
		for (SimParameter p : getParameters()) {
			pl.setProgress("Reading Parameter " + p.getId(), progress++);
			sleep(100);
		}
		pl.setProgress("Success Reading Parameters", maxProgress);

		return getParameters();
	}

	@Override
	protected void setEngineType(DEngine engineType) {

	}

	@Override
	public void writeState(ProgressListener pl, List<SimParameter> parameters) {
		// Null or empty input only reports failure and leaves the stored parameters unchanged.
		if (parameters == null || parameters.isEmpty()) {
			pl.setProgress("Failure Writing Parameters; No Parameters to Write.", 0);
		} else {
			pl.setRange(0, parameters.size());
			pl.setProgress("Writing Parameters", 0);
			simParameters = new ArrayList<SimParameter>();
			int progress = 0;
			for (Parameter p : parameters) {

				// Entries of other Parameter types are skipped and not counted, so the final
				// progress value counts only the SimParameters stored.
				if (p instanceof SimParameter) {
					pl.setProgress("Writing Parameter " + p.getId(), progress++);
					simParameters.add((SimParameter) p);
					sleep(100);
				}
			}
			pl.setProgress("Success Writing Parameters", progress);
		}
	}
}
