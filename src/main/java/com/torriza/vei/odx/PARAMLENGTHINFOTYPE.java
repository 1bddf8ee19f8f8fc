/*
 * Adds a LENGTH-KEY-REF element to the DIAGCODEDTYPE base; it names, by ID, the parameter that
 * gives the length.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX coded type whose length another parameter gives.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PARAM-LENGTH-INFO-TYPE", propOrder = {"lengthkeyref"})
public class PARAMLENGTHINFOTYPE extends DIAGCODEDTYPE {
	// An ODXLINK compared by ID, not by short name; null if the element is missing, since JAXB
	// does not enforce required.
	@XmlElement(name = "LENGTH-KEY-REF", required = true)
	protected ODXLINK lengthkeyref;

	public ODXLINK getLENGTHKEYREF() {
		return lengthkeyref;
	}

	public void setLENGTHKEYREF(ODXLINK value) {
		this.lengthkeyref = value;
	}
}
