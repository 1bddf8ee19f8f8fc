/*
 * Holds the functional class links in file order as unresolved ODXLINK values.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX FUNCT-CLASS-REFS: a list of FUNCT-CLASS-REF links.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FUNCT-CLASS-REFS", propOrder = {"functclassref"})
public class FUNCTCLASSREFS {
	@XmlElement(name = "FUNCT-CLASS-REF", required = true)
	protected List<ODXLINK> functclassref;

	// Creates the list on first call, so it is never null; edits to the returned live list
	// persist.
	public List<ODXLINK> getFUNCTCLASSREF() {
		if (functclassref == null) {
			functclassref = new ArrayList<ODXLINK>();
		}
		return functclassref;
	}
}
