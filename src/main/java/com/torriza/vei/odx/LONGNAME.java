/*
 * Maps LONG-NAME so its text and TI attribute round-trip: <LONG-NAME TI="t1">Engine</LONG-NAME>
 * gives value "Engine" and ti "t1".
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An ODX LONG-NAME: its text and the TI (text identifier).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LONG-NAME", propOrder = {"value"})
public class LONGNAME {
	// @XmlValue binds this field to the element's text, so this class cannot also bind child
	// elements.
	@XmlValue
	protected String value;
	// Optional; null when the attribute is absent, and a null TI is left out on write.
	@XmlAttribute(name = "TI")
	protected String ti;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTI() {
		return ti;
	}

	public void setTI(String value) {
		this.ti = value;
	}
}
