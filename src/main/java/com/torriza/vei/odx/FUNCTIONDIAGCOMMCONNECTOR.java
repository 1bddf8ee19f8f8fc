/*
 * Holds the links that tie a function to a logical link and one diag comm, given either by ODXLINK
 * or by short name reference; they are only stored.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX FUNCTION-DIAG-COMMCONNECTOR: the logical link and service behind a function parameter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FUNCTION-DIAG-COMM-CONNECTOR", propOrder = {"logicallinkref", "diagcommref",
		"diagcommsnref"})
public class FUNCTIONDIAGCOMMCONNECTOR {
	@XmlElement(name = "LOGICAL-LINK-REF", required = true)
	protected ODXLINK logicallinkref;
	// Both diag comm references are optional and either may be null; this class does not check
	// that one is set, so callers test both.
	@XmlElement(name = "DIAG-COMM-REF")
	protected ODXLINK diagcommref;
	@XmlElement(name = "DIAG-COMM-SNREF")
	protected SNREF diagcommsnref;

	public ODXLINK getLOGICALLINKREF() {
		return logicallinkref;
	}

	public void setLOGICALLINKREF(ODXLINK value) {
		this.logicallinkref = value;
	}

	public ODXLINK getDIAGCOMMREF() {
		return diagcommref;
	}

	public void setDIAGCOMMREF(ODXLINK value) {
		this.diagcommref = value;
	}

	public SNREF getDIAGCOMMSNREF() {
		return diagcommsnref;
	}

	public void setDIAGCOMMSNREF(SNREF value) {
		this.diagcommsnref = value;
	}
}
