/*
 * Holds the ECU memory connectors of the element in file order.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX ECU-MEM-CONNECTORS: a list of ECU-MEM-CONNECTOR.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECU-MEM-CONNECTORS", propOrder = {"ecumemconnector"})
public class ECUMEMCONNECTORS {
	@XmlElement(name = "ECU-MEM-CONNECTOR", required = true)
	protected List<ECUMEMCONNECTOR> ecumemconnector;

	// Creates the list on first use and returns the live list, never null, so callers add entries
	// directly instead of through a setter.
	public List<ECUMEMCONNECTOR> getECUMEMCONNECTOR() {
		if (ecumemconnector == null) {
			ecumemconnector = new ArrayList<ECUMEMCONNECTOR>();
		}
		return ecumemconnector;
	}
}
