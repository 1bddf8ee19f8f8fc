/*
 * Binds the CATEGORY text and keeps every element after it in any, in order, so the conversion
 * rules survive unmarshalling and marshalling. With lax, children JAXB knows become bound objects
 * and the rest stay DOM elements. getAny makes the list on first use, so it never returns null.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX COMPU-METHOD: its CATEGORY; COMPU-INTERNAL-TO-PHYS and COMPU-PHYS-TO-INTERNAL are kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMPU-METHOD", propOrder = {"category", "any"})
public class COMPUMETHOD {
	@XmlElement(name = "CATEGORY", required = true)
	protected String category;
	@XmlAnyElement(lax = true)
	protected List<Object> any;

	public String getCATEGORY() {
		return category;
	}

	public void setCATEGORY(String value) {
		this.category = value;
	}

	public List<Object> getAny() {
		if (any == null) {
			any = new ArrayList<Object>();
		}
		return any;
	}
}
