/*
 * Adds admin data and special data groups to the named element parts every data object prop
 * shares; XmlSeeAlso lets JAXB pick DATAOBJECTPROP, DTCDOP or COMPLEXDOP from xsi:type.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The common part of the ODX data object props.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DOP-BASE", propOrder = {"shortname", "longname", "desc", "admindata", "sdgs"})
@XmlSeeAlso({DATAOBJECTPROP.class, DTCDOP.class, COMPLEXDOP.class})
public abstract class DOPBASE extends NAMEDELEMENT {
	// Both optional: a missing element leaves the field null and the getter returns null.
	@XmlElement(name = "ADMIN-DATA")
	protected ADMINDATA admindata;
	@XmlElement(name = "SDGS")
	protected SDGS sdgs;

	public ADMINDATA getADMINDATA() {
		return admindata;
	}

	public void setADMINDATA(ADMINDATA value) {
		this.admindata = value;
	}

	public SDGS getSDGS() {
		return sdgs;
	}

	public void setSDGS(SDGS value) {
		this.sdgs = value;
	}
}
