/*
 * Common header of the three ODX categories. It holds the inherited SHORT-NAME, LONG-NAME and
 * DESC, then ADMIN-DATA and COMPANY-DATAS, in that order and before any element a subclass adds;
 * @XmlSeeAlso registers the subclasses with the context.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The common part of every ODX category (DIAG-LAYER-CONTAINER, ECU-CONFIG, FLASH).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ODXCATEGORY", propOrder = {"shortname", "longname", "desc", "admindata", "companydatas"})
@XmlSeeAlso({DIAGLAYERCONTAINER.class, ECUCONFIG.class, FLASH.class})
public abstract class ODXCATEGORY extends NAMEDELEMENT {
	// Optional, null when absent and then not written; the same holds for COMPANY-DATAS.
	@XmlElement(name = "ADMIN-DATA")
	protected ADMINDATA admindata;
	@XmlElement(name = "COMPANY-DATAS")
	protected COMPANYDATAS companydatas;

	public ADMINDATA getADMINDATA() {
		return admindata;
	}

	public void setADMINDATA(ADMINDATA value) {
		this.admindata = value;
	}

	public COMPANYDATAS getCOMPANYDATAS() {
		return companydatas;
	}

	public void setCOMPANYDATAS(COMPANYDATAS value) {
		this.companydatas = value;
	}
}
