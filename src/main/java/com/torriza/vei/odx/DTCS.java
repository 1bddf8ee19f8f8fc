/*
 * Mixed list of links and inline DTCs; callers branch on each entry's runtime type.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX DTCS of a DTC-DOP: DTC-REF links and DTCs, in file order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DTCS", propOrder = {"dtcproxy"})
public class DTCS {
	// The element name picks ODXLINK or DTC when reading, and the entry's class picks the element
	// name when writing.
	@XmlElements({
		@XmlElement(name = "DTC-REF", type = ODXLINK.class),
		@XmlElement(name = "DTC",
		type = DTC.class)
	})
	protected List<Object> dtcproxy;

	// Created on first call; returns the live list.
	public List<Object> getDTCPROXY() {
		if (dtcproxy == null) {
			dtcproxy = new ArrayList<Object>();
		}
		return dtcproxy;
	}
}
