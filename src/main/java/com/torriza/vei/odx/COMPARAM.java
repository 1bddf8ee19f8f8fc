/*
 * Binds a COMPARAM's PHYSICAL-DEFAULT-VALUE as plain text and its DATA-OBJECT-PROP-REF as an
 * ODXLINK, after the elements of BASECOMPARAM. The default value keeps the exact text of the file
 * and is not converted to a number here. COMPLEXCOMPARAM holds these as its simple members.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX COMPARAM: a simple communication parameter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMPARAM", propOrder = {"physicaldefaultvalue", "dataobjectpropref"})
public class COMPARAM extends BASECOMPARAM {
	@XmlElement(name = "PHYSICAL-DEFAULT-VALUE", required = true)
	protected String physicaldefaultvalue;
	@XmlElement(name = "DATA-OBJECT-PROP-REF", required = true)
	protected ODXLINK dataobjectpropref;

	public String getPHYSICALDEFAULTVALUE() {
		return physicaldefaultvalue;
	}

	public void setPHYSICALDEFAULTVALUE(String value) {
		this.physicaldefaultvalue = value;
	}

	public ODXLINK getDATAOBJECTPROPREF() {
		return dataobjectpropref;
	}

	public void setDATAOBJECTPROPREF(ODXLINK value) {
		this.dataobjectpropref = value;
	}
}
