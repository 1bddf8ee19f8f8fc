/*
 * Binds IMPORT-REFS to a list of ODXLINK, one entry per IMPORT-REF child, kept in document order.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX IMPORT-REFS: a list of IMPORT-REF links.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IMPORT-REFS", propOrder = {"importref"})
public class IMPORTREFS {
	@XmlElement(name = "IMPORT-REF", required = true)
	protected List<ODXLINK> importref;

	// Never returns null, because the list is made on first call; it is the live list, so links
	// added to it are written when the object is marshalled.
	public List<ODXLINK> getIMPORTREF() {
		if (importref == null) {
			importref = new ArrayList<ODXLINK>();
		}
		return importref;
	}
}
