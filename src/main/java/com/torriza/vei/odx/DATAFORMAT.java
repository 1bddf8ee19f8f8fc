/*
 * Binds the element's text content to value and its SELECTION attribute to the DATAFORMATSELECTION
 * enum, so the format name is kept only as text.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The ODX DATAFORMAT of flash data: its SELECTION, and for USER-DEFINED the format name as text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DATAFORMAT", propOrder = {"value"})
public class DATAFORMAT {
	@XmlValue
	protected String value;
	@XmlAttribute(name = "SELECTION", required = true)
	protected DATAFORMATSELECTION selection;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	// Null when the attribute was absent; unlike isLATEBOUNDDATAFILE, no default is put in its
	// place.
	public DATAFORMATSELECTION getSELECTION() {
		return selection;
	}

	public void setSELECTION(DATAFORMATSELECTION value) {
		this.selection = value;
	}
}
