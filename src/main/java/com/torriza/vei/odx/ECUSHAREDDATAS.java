/*
 * Holds the ECU shared data entries of the element in file order.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX ECU-SHARED-DATAS: a list of ECU-SHARED-DATA.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECU-SHARED-DATAS", propOrder = {"ecushareddata"})
public class ECUSHAREDDATAS {
	@XmlElement(name = "ECU-SHARED-DATA", required = true)
	protected List<ECUSHAREDDATA> ecushareddata;

	// Returns the stored list, creating it on first call; there is no setter, so callers change
	// the content through this list.
	public List<ECUSHAREDDATA> getECUSHAREDDATA() {
		if (ecushareddata == null) {
			ecushareddata = new ArrayList<ECUSHAREDDATA>();
		}
		return ecushareddata;
	}
}
