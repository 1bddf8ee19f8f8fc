/*
 * Binds nested COMPARAM and COMPLEX-COMPARAM children into one list of BASECOMPARAM, keeping
 * document order. XmlElements picks the class by element name, so the tree can nest to any depth.
 * getCOMPARAMS creates the list on first use and never returns null.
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
 * An ODX COMPLEX-COMPARAM: a communication parameter made of others.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMPLEX-COMPARAM", propOrder = {"comparams"})
public class COMPLEXCOMPARAM extends BASECOMPARAM {
	@XmlElements({
		@XmlElement(name = "COMPARAM", type = COMPARAM.class),
		@XmlElement(name = "COMPLEX-COMPARAM",
		type = COMPLEXCOMPARAM.class)
	})
	protected List<BASECOMPARAM> comparams;

	public List<BASECOMPARAM> getCOMPARAMS() {
		if (comparams == null) {
			comparams = new ArrayList<BASECOMPARAM>();
		}
		return comparams;
	}
}
