/*
 * Describes a flashable module from keys in modules.properties, which is read once and shared.
 * findDEngine picks the subclass from the module's kind key, and the constructor parses the
 * module's areas. getValue looks keys up, falling back from module to kind, and getFlasherClass
 * loads the flasher named there. setMemoryReader copies an image into the instance, and each Area
 * then cuts that image to its own address range.
 */
package com.torriza.vei.gordon;

import com.torriza.vei.gordon.mwm.DMWMEngine;
import com.torriza.vei.gordon.nav.DNavEngine;

import itec.util.mem.ContiguousMemory;
import itec.util.mem.Memory;
import itec.util.mem.MemoryReader;
import itec.util.mem.SparseMemory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The definition of a module that can be flashed: its flasher, its bus address and its
 * programming areas, read from modules.properties beside this class, and the image bound to it
 * for a flash. This is not the engine entity itec.v.elec.engine.DEngine.
 */
public class DEngine {

	public enum ModuleType {
		NCEC1, NECM2, IDM2, S4V6, S3V8, S8V8, S4I6, S4I60, S4I61, DCU, EIM07, HICM, EDC7, EDC17, ACM, P800, P1090, MF32, ECMVW
	}

	private static Properties definitions;

	/**
	 * A new definition of the module each call, so an image bound to one does not reach another
	 * flasher.
	 */
	public static DEngine findDEngine(ModuleType moduleType) {
		// A module whose kind key is missing or names neither kind is refused, and no instance is
		// made.
		String kind = getDefinitions().getProperty(moduleType + ".kind");
		if ("nav".equals(kind)) {
			return new DNavEngine(moduleType);
		}
		if ("mwm".equals(kind)) {
			return new DMWMEngine(moduleType);
		}
		throw new IllegalArgumentException("No flash definition for " + moduleType);
	}

	private static synchronized Properties getDefinitions() {
		// definitions is set only after a full load, so a failed read throws and the next call
		// tries again.
		if (definitions == null) {
			Properties p = new Properties();
			try (InputStream in = DEngine.class.getResourceAsStream("modules.properties")) {
				p.load(in);
			}
			catch (IOException e) {
				throw new IllegalStateException("Unable to read the flash module definitions", e);
			}
			definitions = p;
		}
		return definitions;
	}

	private final ModuleType moduleType;
	private final Map<String, Area> areas = new HashMap<String, Area>();
	private SparseMemory image;

	protected DEngine(ModuleType moduleType) {
		this.moduleType = moduleType;
		String list = getValue("areas");
		// The padding lets contains match whole names: with identified set to "CODE DATA", area
		// CODE matches " CODE ", but an area named CODE2 does not.
		String identified = " " + getValue("identified") + " ";
		if (list != null) {
			for (String area : list.trim().split("\\s+")) {
				String[] f = area.split("[:-]");
				// Each entry has the form name:id:start-end, with the id in hex and start and end
				// read by Integer.decode. For example, CODE:1A:0x8000-0xFFFF gives id 26, start
				// 32768 and end 65535. A repeated name keeps its last entry.
				areas.put(f[0], new Area(f[0], Integer.parseInt(f[1], 16), Integer.decode(f[2]), Integer.decode(f[3]), identified.contains(" " + f[0] + " ")));
			}
		}
	}

	/**
	 * The module's own value of a key, else the value for its kind of module, else null.
	 */
	protected String getValue(String key) {
		Properties p = getDefinitions();
		// The kind's value is the default of the module's own lookup. For example, for ACM with
		// kind mwm, key tool reads ACM.tool, else mwm.tool.
		return p.getProperty(moduleType + "." + key, p.getProperty(p.getProperty(moduleType + ".kind") + "." + key));
	}

	/**
	 * Integer.decode accepts decimal, 0x or # hex, and a leading 0 for octal.
	 */
	protected int getInt(String key) {
		return Integer.decode(getValue(key));
	}

	public int getBusAddress() {
		return getInt("address");
	}

	@SuppressWarnings("unchecked")
	Class<? extends EngineFlasher<?>> getFlasherClass() throws ClassNotFoundException {
		String name = getValue("flasher");
		if (name == null) {
			throw new ClassNotFoundException("no flasher named for " + moduleType);
		}
		return (Class<? extends EngineFlasher<?>>) Class.forName(name).asSubclass(EngineFlasher.class);
	}

	/**
	 * Binds the image to program; its chunks are read now.
	 */
	public void setMemoryReader(MemoryReader reader) {
		SparseMemory memory = new SparseMemory();
		Memory.copy(reader, memory);
		// A new SparseMemory replaces any earlier image whole, so nothing of a previous bind is
		// kept.
		image = memory;
	}

	/**
	 * The area of that name, or null when the module has none.
	 */
	protected Area getArea(Enum<?> tag) {
		return areas.get(tag.name());
	}

	/**
	 * A programming area: an address range, an id the module knows it by, and whether its
	 * logistics data carry an identification.
	 */
	public class Area {
		private final String name;
		private final int id;
		private final int start;
		private final int end;
		private final boolean identified;

		private Area(String name, int id, int start, int end, boolean identified) {
			this.name = name;
			this.id = id;
			this.start = start;
			this.end = end;
			this.identified = identified;
		}

		public int getId() {
			return id;
		}

		public int getStartAddress() {
			return start;
		}

		/** The last address of the area. */
		public int getEndAddress() {
			return end;
		}

		public boolean hasIdentification() {
			return identified;
		}

		/**
		 * The bound image's blocks that fall in the area, cut to it, lowest first; empty when no
		 * image is bound or none of it falls here.
		 */
		public List<ContiguousMemory> getMemoryList() {
			List<ContiguousMemory> list = new ArrayList<ContiguousMemory>();
			// Area is an inner class, so it reads its DEngine's current image at each call,
			// including an image bound after the area was fetched.
			if (image != null) {
				for (ContiguousMemory part : image.getParts()) {
					// Intersects the part with the area, both ends inclusive. For example, area
					// 0x1000-0x1FFF and a part from 0x1800 to 0x27FF give 0x1800-0x1FFF, copied
					// from offset 0 up to 0x800, which is 2048 bytes.
					int from = Math.max(start, part.getAddress());
					int to = Math.min(end, part.getLastAddress());
					if (from <= to) {
						list.add(new ContiguousMemory(from, Arrays.copyOfRange(part.getData(), from - part.getAddress(), to - part.getAddress() + 1)));
					}
				}
			}
			return list;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
