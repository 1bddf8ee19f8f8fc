/*
 * Run-time record of one module during a flash. Built from a DNavEngine, it makes a
 * VProgrammingArea for each NavAreaTag the definition has. Through plain setters it holds what a
 * flasher learns over the bus: software id, VIN, serial number, final test, part number and
 * parameters. Modules are chained with setNextVNavEngine, and each area keeps the tattle tale and
 * identification reported for it.
 */
package com.torriza.vei.gordon.nav;

import itec.util.adapter.SAEString;
import itec.util.mem.ContiguousMemory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * What a flasher learns of one module of a DNavEngine: its identity, its parameters and, for
 * each programming area, the tattle tale and identification the module reports.
 */
public class VNavEngine {

	/**
	 * A programming area of the module, with the part of the bound image that falls in it.
	 */
	public class VProgrammingArea {
		private final DNavEngine.Area area;
		/**
		 * Starts as two zero bytes, so getTattleTale returns an array until a caller sets
		 * something else.
		 */
		private byte[] tattleTale = new byte[] { 0, 0 };
		private String identification;

		private VProgrammingArea(DNavEngine.Area area) {
			this.area = area;
		}

		/**
		 * True when the bound image has data for the area.
		 */
		public boolean needsProgrammed() {
			return !getMemoryList().isEmpty();
		}

		public List<ContiguousMemory> getMemoryList() {
			return area.getMemoryList();
		}

		public byte getId() {
			return (byte) area.getId();
		}

		public byte[] getTattleTale() {
			return tattleTale;
		}

		public void setTattleTale(byte[] tattleTale) {
			this.tattleTale = tattleTale;
		}

		public boolean hasIdentification() {
			return area.hasIdentification();
		}

		public String getIdentification() {
			return identification;
		}

		public void setIdentification(String identification) {
			this.identification = identification;
		}

		@Override
		public String toString() {
			return area.toString();
		}
	}

	private final DNavEngine dEngine;
	/**
	 * Filled only in the constructor. A tag the definition lacks gets no entry, so
	 * getProgrammingArea returns null for it.
	 */
	private final Map<DNavEngine.NavAreaTag, VProgrammingArea> areas = new EnumMap<DNavEngine.NavAreaTag, VProgrammingArea>(DNavEngine.NavAreaTag.class);
	private VNavEngine nextVNavEngine;
	/**
	 * Starts empty rather than null. getParameters returns the held list itself, and setParameters
	 * replaces it.
	 */
	private List<NavParameter> parameters = new ArrayList<NavParameter>();
	private byte[] ecmSerialNumber;
	private String softwareID;
	private String vin;
	private String productID;
	private byte[] finalTest;
	private String partNumber;

	public VNavEngine(DNavEngine dEngine) {
		this.dEngine = dEngine;
		for (DNavEngine.NavAreaTag tag : DNavEngine.NavAreaTag.values()) {
			DNavEngine.Area area = dEngine.getArea(tag);
			if (area != null) {
				areas.put(tag, new VProgrammingArea(area));
			}
		}
	}

	public VNavEngine getNextVNavEngine() {
		return nextVNavEngine;
	}

	public void setNextVNavEngine(VNavEngine nextVNavEngine) {
		this.nextVNavEngine = nextVNavEngine;
	}

	public List<NavParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<NavParameter> parameters) {
		this.parameters = parameters;
	}

	public byte[] getEcmSerialNumber() {
		return ecmSerialNumber;
	}

	public void setEcmSerialNumber(byte[] ecmSerialNumber) {
		this.ecmSerialNumber = ecmSerialNumber;
	}

	public String getSoftwareID() {
		return softwareID;
	}

	/**
	 * Takes the software identification parameter group (PGN 0xFEDA) as the modules send it: the
	 * fields, each ended by '*'. The first field is the software id. Null forgets it.
	 */
	public void setSoftwareID(byte[] softwareIdentification) {
		String id = null;
		if ((softwareIdentification != null) && (softwareIdentification.length > 0)) {
			// The bytes are decoded with the platform default charset. Splitting with limit -1
			// keeps empty fields, so "*X*" yields an empty id, and text with no '*' is taken
			// whole. For "SW123 *V2*", the first field "SW123 " is filtered and then trimmed.
			id = SAEString.filter(new String(softwareIdentification).split("\\*", -1)[0]).trim();
		}
		// Null or empty input stores null.
		setSoftwareID(id);
	}

	public void setSoftwareID(String softwareID) {
		this.softwareID = softwareID;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public void setFinalTest(byte[] finalTest) {
		this.finalTest = finalTest;
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	/**
	 * The bus address comes from the definition, not from anything learned over the bus.
	 */
	public int getBusAddress() {
		return dEngine.getBusAddress();
	}

	/**
	 * The area, or null when the module has none with that tag.
	 */
	public VProgrammingArea getProgrammingArea(DNavEngine.NavAreaTag tag) {
		return areas.get(tag);
	}
}
