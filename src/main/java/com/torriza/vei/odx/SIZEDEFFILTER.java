/*
 * Adds a FILTER-SIZE element to whatever the FILTER base maps.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX filter given by start address and size.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SIZEDEF-FILTER", propOrder = {"filtersize"})
public class SIZEDEFFILTER extends FILTER {
	// Primitive: a missing FILTER-SIZE reads as 0, which cannot be told apart from an explicit 0,
	// and a value is always written.
	@XmlElement(name = "FILTER-SIZE")
	protected long filtersize;

	public long getFILTERSIZE() {
		return filtersize;
	}

	public void setFILTERSIZE(long value) {
		this.filtersize = value;
	}
}
