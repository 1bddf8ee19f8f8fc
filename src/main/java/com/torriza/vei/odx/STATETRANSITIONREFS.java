/*
 * Binds STATE-TRANSITION-REFS to a list of ODXLINK, one per STATE-TRANSITION-REF child; each link
 * names its state transition by ID.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX STATE-TRANSITION-REFS: a list of STATE-TRANSITION-REF links.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "STATE-TRANSITION-REFS", propOrder = {"statetransitionref"})
public class STATETRANSITIONREFS {
	@XmlElement(name = "STATE-TRANSITION-REF", required = true)
	protected List<ODXLINK> statetransitionref;

	// Never returns null: it makes an empty list when nothing was read and returns the live list
	// for callers to add to.
	public List<ODXLINK> getSTATETRANSITIONREF() {
		if (statetransitionref == null) {
			statetransitionref = new ArrayList<ODXLINK>();
		}
		return statetransitionref;
	}
}
