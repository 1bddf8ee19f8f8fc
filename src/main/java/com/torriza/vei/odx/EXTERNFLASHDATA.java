/*
 * Adds to the common FLASHDATA parts one DATAFILE element; the file is not opened or read here.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ODX flash data held in a separate file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EXTERN-FLASHDATA", propOrder = {"datafile"})
public class EXTERNFLASHDATA extends FLASHDATA {
	// required marks only the schema; a missing DATAFILE leaves this null.
	@XmlElement(name = "DATAFILE", required = true)
	protected DATAFILE datafile;

	public DATAFILE getDATAFILE() {
		return datafile;
	}

	public void setDATAFILE(DATAFILE value) {
		this.datafile = value;
	}
}
