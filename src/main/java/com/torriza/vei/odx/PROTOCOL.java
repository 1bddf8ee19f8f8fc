/*
 * Binds a PROTOCOL element through JAXB field access, adding a COMPARAM-SPEC-REF link and
 * PARENT-REFS after the inherited content, in that order.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX PROTOCOL layer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PROTOCOL", propOrder = {"comparamspecref", "parentrefs"})
public class PROTOCOL extends HIERARCHYELEMENT {
	// Marked required, so a generated schema demands this element.
	@XmlElement(name = "COMPARAM-SPEC-REF", required = true)
	protected ODXLINK comparamspecref;
	// Optional element; when absent, the field stays null.
	@XmlElement(name = "PARENT-REFS")
	protected PARENTREFS parentrefs;

	public ODXLINK getCOMPARAMSPECREF() {
		return comparamspecref;
	}

	public void setCOMPARAMSPECREF(ODXLINK value) {
		this.comparamspecref = value;
	}

	public PARENTREFS getPARENTREFS() {
		return parentrefs;
	}

	public void setPARENTREFS(PARENTREFS value) {
		this.parentrefs = value;
	}
}
