/*
 * Holds one trouble code entry after the name parts inherited from NAMEDELEMENT; propOrder fixes
 * the child element order when written.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX DTC: a trouble code, its display form and text (TEXT has the shape of a LONG-NAME).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DTC", propOrder = {"shortname", "longname", "desc", "troublecode", "displaytroublecode",
		"text", "level", "sdgs"})
public class DTC extends NAMEDELEMENT {
	// Primitive, so a missing TROUBLE-CODE reads as 0 and cannot be told apart from code 0.
	@XmlElement(name = "TROUBLE-CODE")
	protected long troublecode;
	@XmlElement(name = "DISPLAY-TROUBLE-CODE")
	protected String displaytroublecode;
	// required affects only the generated schema; without schema validation a missing TEXT leaves
	// this null.
	@XmlElement(name = "TEXT", required = true)
	protected LONGNAME text;
	// Boxed, so an absent LEVEL stays null rather than 0.
	@XmlElement(name = "LEVEL")
	protected Short level;
	@XmlElement(name = "SDGS")
	protected SDGS sdgs;

	public long getTROUBLECODE() {
		return troublecode;
	}

	public void setTROUBLECODE(long value) {
		this.troublecode = value;
	}

	public String getDISPLAYTROUBLECODE() {
		return displaytroublecode;
	}

	public void setDISPLAYTROUBLECODE(String value) {
		this.displaytroublecode = value;
	}

	public LONGNAME getTEXT() {
		return text;
	}

	public void setTEXT(LONGNAME value) {
		this.text = value;
	}

	public Short getLEVEL() {
		return level;
	}

	public void setLEVEL(Short value) {
		this.level = value;
	}

	public SDGS getSDGS() {
		return sdgs;
	}

	public void setSDGS(SDGS value) {
		this.sdgs = value;
	}
}
