/*
 * JAXB binds a data object prop's coding, conversion, physical type and optional unit link
 * straight to fields, after the name and admin parts kept by DOPBASE. Getters and setters only
 * read and write those fields; no value is converted here.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX DATA-OBJECT-PROP: how a value is coded and turned into a physical value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DATA-OBJECT-PROP", propOrder = {"compumethod", "diagcodedtype", "physicaltype", "unitref"})
public class DATAOBJECTPROP extends DOPBASE {
	// required marks the generated schema only; unmarshalling without a schema leaves a missing
	// element null, so callers should not assume these three are set.
	@XmlElement(name = "COMPU-METHOD", required = true)
	protected COMPUMETHOD compumethod;
	@XmlElement(name = "DIAG-CODED-TYPE", required = true)
	protected DIAGCODEDTYPE diagcodedtype;
	@XmlElement(name = "PHYSICAL-TYPE", required = true)
	protected PHYSICALTYPE physicaltype;
	@XmlElement(name = "UNIT-REF")
	protected ODXLINK unitref;

	public COMPUMETHOD getCOMPUMETHOD() {
		return compumethod;
	}

	public void setCOMPUMETHOD(COMPUMETHOD value) {
		this.compumethod = value;
	}

	public DIAGCODEDTYPE getDIAGCODEDTYPE() {
		return diagcodedtype;
	}

	public void setDIAGCODEDTYPE(DIAGCODEDTYPE value) {
		this.diagcodedtype = value;
	}

	public PHYSICALTYPE getPHYSICALTYPE() {
		return physicaltype;
	}

	public void setPHYSICALTYPE(PHYSICALTYPE value) {
		this.physicaltype = value;
	}

	public ODXLINK getUNITREF() {
		return unitref;
	}

	public void setUNITREF(ODXLINK value) {
		this.unitref = value;
	}
}
