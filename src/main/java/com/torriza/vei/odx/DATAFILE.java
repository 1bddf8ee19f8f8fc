/*
 * Binds the element's text to value and its LATEBOUND-DATAFILE attribute to a Boolean.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The ODX DATAFILE of extern flash data: the file name, and whether it is bound late.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DATAFILE", propOrder = {"value"})
public class DATAFILE {
	@XmlValue
	protected String value;
	@XmlAttribute(name = "LATEBOUND-DATAFILE", required = true)
	protected Boolean latebounddatafile;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isLATEBOUNDDATAFILE() {
		// An absent attribute leaves the field null, which reads here as false; the null check
		// avoids unboxing a null Boolean.
		return latebounddatafile == null ? false : latebounddatafile;
	}

	public void setLATEBOUNDDATAFILE(Boolean value) {
		this.latebounddatafile = value;
	}
}
