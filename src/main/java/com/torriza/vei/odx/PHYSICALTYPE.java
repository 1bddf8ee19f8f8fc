/*
 * Binds PHYSICAL-TYPE to an optional PRECISION element and two attributes, BASE-DATA-TYPE and
 * DISPLAY-RADIX.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX PHYSICAL-TYPE: the physical data type, its display radix and precision.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PHYSICAL-TYPE", propOrder = {"precision"})
public class PHYSICALTYPE {
	// Boxed, so no PRECISION element leaves null rather than 0, and null is not written back.
	@XmlElement(name = "PRECISION")
	protected Long precision;
	// A plain string: any text is accepted, with no check against a list of data types.
	// DISPLAY-RADIX below is likewise free text and is null when absent.
	@XmlAttribute(name = "BASE-DATA-TYPE", required = true)
	protected String basedatatype;
	@XmlAttribute(name = "DISPLAY-RADIX")
	protected String displayradix;

	public Long getPRECISION() {
		return precision;
	}

	public void setPRECISION(Long value) {
		this.precision = value;
	}

	public String getBASEDATATYPE() {
		return basedatatype;
	}

	public void setBASEDATATYPE(String value) {
		this.basedatatype = value;
	}

	public String getDISPLAYRADIX() {
		return displayradix;
	}

	public void setDISPLAYRADIX(String value) {
		this.displayradix = value;
	}
}
