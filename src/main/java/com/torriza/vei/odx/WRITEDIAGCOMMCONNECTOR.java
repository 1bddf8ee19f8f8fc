/*
 * Maps the ODX connector element onto three fields through JAXB field access. The getters and
 * setters only read and write those fields. An element that is absent leaves its field null.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX WRITE-DIAG-COMMCONNECTOR: the service that writes a data block, and its data parameter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WRITE-DIAG-COMM-CONNECTOR", propOrder = {"writediagcommref", "writediagcommsnref",
		"writedatasnref"})
public class WRITEDIAGCOMMCONNECTOR {
	// The propOrder above writes the three children in this order, whatever order the setters are
	// called in.
	@XmlElement(name = "WRITE-DIAG-COMM-REF")
	protected ODXLINK writediagcommref;
	// The type accepts this short-name reference alongside the ODXLINK reference above and does
	// not check which of the two is set.
	@XmlElement(name = "WRITE-DIAG-COMM-SNREF")
	protected SNREF writediagcommsnref;
	@XmlElement(name = "WRITE-DATA-SNREF")
	protected SNREF writedatasnref;

	public ODXLINK getWRITEDIAGCOMMREF() {
		return writediagcommref;
	}

	public void setWRITEDIAGCOMMREF(ODXLINK value) {
		this.writediagcommref = value;
	}

	public SNREF getWRITEDIAGCOMMSNREF() {
		return writediagcommsnref;
	}

	public void setWRITEDIAGCOMMSNREF(SNREF value) {
		this.writediagcommsnref = value;
	}

	public SNREF getWRITEDATASNREF() {
		return writedatasnref;
	}

	public void setWRITEDATASNREF(SNREF value) {
		this.writedatasnref = value;
	}
}
