/*
 * Holds the attributes every coded type shares; JAXB picks a concrete subclass from xsi:type,
 * which XmlSeeAlso makes known, so this abstract class is never built itself.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The common part of the ODX coded types (the xsi:type of a DIAG-CODED-TYPE).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DIAG-CODED-TYPE")
@XmlSeeAlso({STANDARDLENGTHTYPE.class, MINMAXLENGTHTYPE.class, LEADINGLENGTHINFOTYPE.class,
		PARAMLENGTHINFOTYPE.class})
public abstract class DIAGCODEDTYPE {
	@XmlAttribute(name = "BASE-DATA-TYPE", required = true)
	protected String basedatatype;
	@XmlAttribute(name = "BASE-TYPE-ENCODING")
	protected String basetypeencoding;
	@XmlAttribute(name = "IS-HIGHLOW-BYTE-ORDER")
	protected Boolean ishighlowbyteorder;

	public String getBASEDATATYPE() {
		return basedatatype;
	}

	public void setBASEDATATYPE(String value) {
		this.basedatatype = value;
	}

	public String getBASETYPEENCODING() {
		return basetypeencoding;
	}

	public void setBASETYPEENCODING(String value) {
		this.basetypeencoding = value;
	}

	// An absent IS-HIGHLOW-BYTE-ORDER means true: null is returned as true, so only an explicit
	// false selects the other order.
	public boolean isISHIGHLOWBYTEORDER() {
		return ishighlowbyteorder == null ? true : ishighlowbyteorder;
	}

	// Passing null restores the default, which the getter then reports as true.
	public void setISHIGHLOWBYTEORDER(Boolean value) {
		this.ishighlowbyteorder = value;
	}
}
