/*
 * Binds PRE-CONDITION-STATE-REFS to a list of ODXLINK, one entry per PRE-CONDITION-STATE-REF
 * child, each naming its state by ID.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX PRE-CONDITION-STATE-REFS: a list of PRE-CONDITION-STATE-REF links.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRE-CONDITION-STATE-REFS", propOrder = {"preconditionstateref"})
public class PRECONDITIONSTATEREFS {
	// Marked required, but that only shapes a generated schema; when no child was read, the list
	// stays null until the getter is called.
	@XmlElement(name = "PRE-CONDITION-STATE-REF", required = true)
	protected List<ODXLINK> preconditionstateref;

	// Lazily makes and returns the live list, so it never returns null.
	public List<ODXLINK> getPRECONDITIONSTATEREF() {
		if (preconditionstateref == null) {
			preconditionstateref = new ArrayList<ODXLINK>();
		}
		return preconditionstateref;
	}
}
