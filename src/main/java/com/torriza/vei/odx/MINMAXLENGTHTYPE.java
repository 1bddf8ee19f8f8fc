/*
 * Adds MAX-LENGTH and MIN-LENGTH elements and a TERMINATION attribute to the DIAGCODEDTYPE base;
 * propOrder writes MAX-LENGTH before MIN-LENGTH.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX coded type of variable byte length, ended by a termination.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MIN-MAX-LENGTH-TYPE", propOrder = {"maxlength", "minlength"})
public class MINMAXLENGTHTYPE extends DIAGCODEDTYPE {
	// Boxed so that a missing MAX-LENGTH stays null and is left out on write, unlike MIN-LENGTH.
	@XmlElement(name = "MAX-LENGTH")
	protected Long maxlength;
	// Primitive: a missing MIN-LENGTH reads as 0, and 0 is always written back.
	@XmlElement(name = "MIN-LENGTH")
	protected long minlength;
	// Free text; this class checks no set of allowed values, and required only shapes a generated
	// schema, so a missing attribute leaves null.
	@XmlAttribute(name = "TERMINATION", required = true)
	protected String termination;

	public Long getMAXLENGTH() {
		return maxlength;
	}

	public void setMAXLENGTH(Long value) {
		this.maxlength = value;
	}

	public long getMINLENGTH() {
		return minlength;
	}

	public void setMINLENGTH(long value) {
		this.minlength = value;
	}

	public String getTERMINATION() {
		return termination;
	}

	public void setTERMINATION(String value) {
		this.termination = value;
	}
}
