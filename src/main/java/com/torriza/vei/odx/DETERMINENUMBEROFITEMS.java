/*
 * Holds the position and the data object prop link that locate an item count; nothing here reads
 * or decodes the count.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Where an ODX dynamic length field finds its item count.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DETERMINE-NUMBER-OF-ITEMS", propOrder = {"byteposition", "bitposition", "dataobjectpropref"})
public class DETERMINENUMBEROFITEMS {
	// A primitive long, so an absent BYTE-POSITION reads as 0 rather than null.
	@XmlElement(name = "BYTE-POSITION")
	protected long byteposition;
	// Boxed, so an absent BIT-POSITION stays null, distinct from bit 0.
	@XmlElement(name = "BIT-POSITION")
	protected Long bitposition;
	@XmlElement(name = "DATA-OBJECT-PROP-REF", required = true)
	protected ODXLINK dataobjectpropref;

	public long getBYTEPOSITION() {
		return byteposition;
	}

	public void setBYTEPOSITION(long value) {
		this.byteposition = value;
	}

	public Long getBITPOSITION() {
		return bitposition;
	}

	public void setBITPOSITION(Long value) {
		this.bitposition = value;
	}

	public ODXLINK getDATAOBJECTPROPREF() {
		return dataobjectpropref;
	}

	public void setDATAOBJECTPROPREF(ODXLINK value) {
		this.dataobjectpropref = value;
	}
}
