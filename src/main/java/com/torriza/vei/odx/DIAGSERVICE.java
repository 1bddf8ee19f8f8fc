/*
 * Holds a service's request link, its positive and negative response links and its addressing,
 * after the common diag comm parts kept by DIAGCOMM. Links are only stored; nothing resolves them
 * here.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX DIAG-SERVICE: a request and the responses it may get.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DIAG-SERVICE", propOrder = {"requestref", "posresponserefs", "negresponserefs"})
public class DIAGSERVICE extends DIAGCOMM {
	@XmlElement(name = "REQUEST-REF")
	protected ODXLINK requestref;
	// XmlElementWrapper reads the POS-RESPONSE-REF items from inside a POS-RESPONSE-REFS element;
	// with no wrapper in the file the field stays null.
	@XmlElementWrapper(name = "POS-RESPONSE-REFS")
	@XmlElement(name = "POS-RESPONSE-REF")
	protected List<ODXLINK> posresponserefs;
	@XmlElementWrapper(name = "NEG-RESPONSE-REFS")
	@XmlElement(name = "NEG-RESPONSE-REF")
	protected List<ODXLINK> negresponserefs;
	@XmlAttribute(name = "ADDRESSING")
	protected ADDRESSING addressing;

	public ODXLINK getREQUESTREF() {
		return requestref;
	}

	public void setREQUESTREF(ODXLINK value) {
		this.requestref = value;
	}

	// Returns an empty live list in place of null, so an empty wrapper and an absent wrapper look
	// the same to callers.
	public List<ODXLINK> getPOSRESPONSEREFS() {
		if (posresponserefs == null) {
			posresponserefs = new ArrayList<ODXLINK>();
		}
		return posresponserefs;
	}

	public List<ODXLINK> getNEGRESPONSEREFS() {
		if (negresponserefs == null) {
			negresponserefs = new ArrayList<ODXLINK>();
		}
		return negresponserefs;
	}

	public ADDRESSING getADDRESSING() {
		return addressing;
	}

	public void setADDRESSING(ADDRESSING value) {
		this.addressing = value;
	}
}
