/*
 * Names the service that reads a data block back, in one of two ways: by ID through an ODXLINK or
 * by SHORT-NAME through an SNREF. It also names the data parameter by short name. All three are
 * optional, and either, both or neither service reference may be set after reading.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX READ-DIAG-COMMCONNECTOR: the service that reads a data block back, and its data parameter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "READ-DIAG-COMM-CONNECTOR", propOrder = {"readdiagcommref", "readdiagcommsnref",
		"readdatasnref"})
public class READDIAGCOMMCONNECTOR {
	// ID-based reference to the service; null when absent.
	@XmlElement(name = "READ-DIAG-COMM-REF")
	protected ODXLINK readdiagcommref;
	// The same service named by SHORT-NAME instead; it is written after READ-DIAG-COMM-REF when
	// both are set.
	@XmlElement(name = "READ-DIAG-COMM-SNREF")
	protected SNREF readdiagcommsnref;
	// Short name of the parameter that carries the read data; null when absent.
	@XmlElement(name = "READ-DATA-SNREF")
	protected SNREF readdatasnref;

	public ODXLINK getREADDIAGCOMMREF() {
		return readdiagcommref;
	}

	public void setREADDIAGCOMMREF(ODXLINK value) {
		this.readdiagcommref = value;
	}

	public SNREF getREADDIAGCOMMSNREF() {
		return readdiagcommsnref;
	}

	public void setREADDIAGCOMMSNREF(SNREF value) {
		this.readdiagcommsnref = value;
	}

	public SNREF getREADDATASNREF() {
		return readdatasnref;
	}

	public void setREADDATASNREF(SNREF value) {
		this.readdatasnref = value;
	}
}
