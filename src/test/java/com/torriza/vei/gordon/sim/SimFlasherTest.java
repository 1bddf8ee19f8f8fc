/*
 * Runs SimFlasher, which needs no module, through a whole flash. It reads the state, programs a
 * 20-byte image and writes a shorter state back. It checks that the progress range and the last
 * progress value equal the image size, and that a later readState returns the very objects that
 * were written.
 */
package com.torriza.vei.gordon.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import itec.util.ProgressListener;
import itec.util.mem.ContiguousMemory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The simulated flash: state read, image programmed, state written back, without a module. */
public class SimFlasherTest {

	@Test
	public void flashRunsToTheEndAndKeepsTheWrittenState() {
		// Every progress value in order, with the last range set kept in range.
		final List<Double> progress = new ArrayList<Double>();
		final double[] range = new double[2];
		ProgressListener pl = new ProgressListener() {
			public void setRange(double min, double max) {
				range[0] = min;
				range[1] = max;
			}

			public void setProgress(String taskName, double p) {
				progress.add(p);
			}

			public boolean isCanceled() {
				return false;
			}
		};
		// Both constructor arguments are null, and sleep is a no-op, so no bus is used and no time
		// passes.
		SimFlasher flasher = new SimFlasher(null, null) {
			@Override
			protected void sleep(int ms) {
			}
		};
		List<SimFlasher.SimParameter> state = flasher.readState(pl);
		// Before anything is written, the simulated module holds 100 parameters.
		assertEquals(100, state.size());

		flasher.program(pl, new ContiguousMemory(0x1000, new byte[20]).getMemoryReader());
		// Programming sets the range maximum to the image size, 20, and the last progress value
		// reaches it.
		assertEquals(20, range[1], 0);
		assertEquals(20, progress.get(progress.size() - 1), 0);

		// A separate list of the first ten parameters is passed to writeState.
		List<SimFlasher.SimParameter> restored = new ArrayList<SimFlasher.SimParameter>(state.subList(0, 10));
		flasher.writeState(pl, restored);
		assertEquals(10, flasher.readState(pl).size());
		// writeState replaces the whole state; readState then has ten entries and returns the same
		// instances, not copies.
		assertSame(restored.get(3), flasher.readState(pl).get(3));
	}
}
