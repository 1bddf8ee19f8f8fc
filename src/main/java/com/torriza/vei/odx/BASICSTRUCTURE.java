/*
 * JAXB binding that adds BYTE-SIZE and PARAMS to COMPLEXDOP, in that order, while XmlSeeAlso makes
 * the context know ENVDATA as a subtype. Both elements are optional; BYTE-SIZE is a Long, so an
 * absent size reads as null rather than 0.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX structure: its byte size and parameters (kept as read).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BASIC-STRUCTURE", propOrder = {"bytesize", "params"})
@XmlSeeAlso({ENVDATA.class})
public class BASICSTRUCTURE extends COMPLEXDOP {
	@XmlElement(name = "BYTE-SIZE")
	protected Long bytesize;
	@XmlElement(name = "PARAMS")
	protected PARAMS params;

	public Long getBYTESIZE() {
		return bytesize;
	}

	public void setBYTESIZE(Long value) {
		this.bytesize = value;
	}

	public PARAMS getPARAMS() {
		return params;
	}

	public void setPARAMS(PARAMS value) {
		this.params = value;
	}
}
