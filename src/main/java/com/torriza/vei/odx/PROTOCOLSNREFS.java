/*
 * Binds PROTOCOL-SNREFS, whose entries refer to protocols by SHORT-NAME through SNREF rather than
 * by ID.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX PROTOCOL-SNREFS: the protocols a DIAG-COMM is limited to, by short name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PROTOCOL-SNREFS", propOrder = {"protocolsnref"})
public class PROTOCOLSNREFS {
	// One SNREF per PROTOCOL-SNREF child, in document order.
	@XmlElement(name = "PROTOCOL-SNREF", required = true)
	protected List<SNREF> protocolsnref;

	// Makes the list on first call, so an absent list reads as empty; callers add to the list it
	// returns.
	public List<SNREF> getPROTOCOLSNREF() {
		if (protocolsnref == null) {
			protocolsnref = new ArrayList<SNREF>();
		}
		return protocolsnref;
	}
}
