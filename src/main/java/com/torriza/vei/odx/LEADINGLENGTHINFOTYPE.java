/*
 * Adds a BIT-LENGTH element to whatever the DIAGCODEDTYPE base maps.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX coded type whose byte length leads the value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LEADING-LENGTH-INFO-TYPE", propOrder = {"bitlength"})
public class LEADINGLENGTHINFOTYPE extends DIAGCODEDTYPE {
	// A primitive long: a missing BIT-LENGTH reads as 0, which cannot be told apart from an
	// explicit 0, and a value is always written back on marshal.
	@XmlElement(name = "BIT-LENGTH")
	protected long bitlength;

	public long getBITLENGTH() {
		return bitlength;
	}

	public void setBITLENGTH(long value) {
		this.bitlength = value;
	}
}
