/*
 * Wraps a DMWMEngine so a flasher can reach its programming areas together with the bound image's
 * data. setMemoryReader hands the image to the engine. Each VProgrammingArea then reads its
 * addresses and memory list from the engine's area, and program sets the reader before looking any
 * area up.
 */
package com.torriza.vei.gordon.mwm;

import itec.util.mem.ContiguousMemory;
import itec.util.mem.MemoryReader;

import java.util.List;

/**
 * A module of a DMWMEngine with the image bound to it for a flash.
 */
public class VMWMEngine {

	/**
	 * A programming area with the part of the bound image that falls in it.
	 */
	public class VProgrammingArea {
		private final DMWMEngine.Area area;

		private VProgrammingArea(DMWMEngine.Area area) {
			this.area = area;
		}

		public List<ContiguousMemory> getMemoryList() {
			return area.getMemoryList();
		}

		/**
		 * The whole area, with 0xFF (erased flash) where the image has nothing.
		 */
		public ContiguousMemory getMemory() {
			// The end address is inclusive: 0x8000 to 0x8FFF gives 0x1000 bytes, all 0xFF until
			// the image parts are written over them.
			ContiguousMemory memory = new ContiguousMemory(getStartAddress(), getEndAddress() - getStartAddress() + 1, (byte) 0xFF);
			for (ContiguousMemory part : getMemoryList()) {
				memory.writeMemory(part.getAddress(), part.getData(), 0, part.getSize());
			}
			return memory;
		}

		public int getStartAddress() {
			return area.getStartAddress();
		}

		public int getEndAddress() {
			return area.getEndAddress();
		}

		@Override
		public String toString() {
			return area.toString();
		}
	}

	private final DMWMEngine dEngine;

	public VMWMEngine(DMWMEngine dEngine) {
		this.dEngine = dEngine;
	}

	public void setMemoryReader(MemoryReader reader) {
		dEngine.setMemoryReader(reader);
	}

	/**
	 * The area, or null when the module has none with that tag.
	 */
	public VProgrammingArea getProgrammingArea(DMWMEngine.MWMAreaTag tag) {
		DMWMEngine.Area area = dEngine.getArea(tag);
		// A fresh wrapper is made on every call; it holds nothing beyond the area.
		return area == null ? null : new VProgrammingArea(area);
	}
}
