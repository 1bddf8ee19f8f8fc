/*
 * Adds the optional COMPARAM-REFS element to the DIAGLAYER parts; XmlSeeAlso registers the four
 * concrete layer kinds so JAXB can build the right one.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX diag layer that takes part in inheritance: protocol, functional group, base variant or ECU variant.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HIERARCHY-ELEMENT", propOrder = {"comparamrefs"})
@XmlSeeAlso({PROTOCOL.class, FUNCTIONALGROUP.class, BASEVARIANT.class, ECUVARIANT.class})
public abstract class HIERARCHYELEMENT extends DIAGLAYER {
	// JAXB writes superclass properties first, so this element follows all DIAGLAYER content; a
	// missing element leaves the field null.
	@XmlElement(name = "COMPARAM-REFS")
	protected COMPARAMREFS comparamrefs;

	public COMPARAMREFS getCOMPARAMREFS() {
		return comparamrefs;
	}

	public void setCOMPARAMREFS(COMPARAMREFS value) {
		this.comparamrefs = value;
	}
}
