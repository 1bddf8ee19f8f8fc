/*
 * Binds the three optional children of CONFIG-DATA-DICTIONARY-SPEC to their own objects:
 * DATA-OBJECT-PROPS, UNIT-SPEC and SDGS, written in that order. Each getter returns null for an
 * absent child. Setters replace the bound object, and passing null leaves that element out when
 * marshalling.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX CONFIG-DATADICTIONARY-SPEC of an ECU-CONFIG.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CONFIG-DATA-DICTIONARY-SPEC", propOrder = {"dataobjectprops", "unitspec", "sdgs"})
public class CONFIGDATADICTIONARYSPEC {
	@XmlElement(name = "DATA-OBJECT-PROPS")
	protected DATAOBJECTPROPS dataobjectprops;
	@XmlElement(name = "UNIT-SPEC")
	protected UNITSPEC unitspec;
	@XmlElement(name = "SDGS")
	protected SDGS sdgs;

	public DATAOBJECTPROPS getDATAOBJECTPROPS() {
		return dataobjectprops;
	}

	public void setDATAOBJECTPROPS(DATAOBJECTPROPS value) {
		this.dataobjectprops = value;
	}

	public UNITSPEC getUNITSPEC() {
		return unitspec;
	}

	public void setUNITSPEC(UNITSPEC value) {
		this.unitspec = value;
	}

	public SDGS getSDGS() {
		return sdgs;
	}

	public void setSDGS(SDGS value) {
		this.sdgs = value;
	}
}
