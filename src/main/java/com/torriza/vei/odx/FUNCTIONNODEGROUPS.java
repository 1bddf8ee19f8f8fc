/*
 * Holds the function node groups of the element in file order.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX FUNCTION-NODE-GROUPS: a list of FUNCTION-NODE-GROUP.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FUNCTION-NODE-GROUPS", propOrder = {"functionnodegroup"})
public class FUNCTIONNODEGROUPS {
	@XmlElement(name = "FUNCTION-NODE-GROUP", required = true)
	protected List<FUNCTIONNODEGROUP> functionnodegroup;

	// Lazily creates the list, so callers never get null; the returned list is the stored one, so
	// edits persist and are marshalled.
	public List<FUNCTIONNODEGROUP> getFUNCTIONNODEGROUP() {
		if (functionnodegroup == null) {
			functionnodegroup = new ArrayList<FUNCTIONNODEGROUP>();
		}
		return functionnodegroup;
	}
}
