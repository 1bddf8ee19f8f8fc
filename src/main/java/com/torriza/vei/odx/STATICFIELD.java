/*
 * Adds FIXED-NUMBER-OF-ITEMS and ITEM-BYTE-SIZE to whatever the FIELD base maps, written in that
 * order after the base's elements.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX field of a fixed number of items.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "STATIC-FIELD", propOrder = {"fixednumberofitems", "itembytesize"})
public class STATICFIELD extends FIELD {
	// Primitive: a missing FIXED-NUMBER-OF-ITEMS reads as 0.
	@XmlElement(name = "FIXED-NUMBER-OF-ITEMS")
	protected long fixednumberofitems;
	// Also primitive, so a missing ITEM-BYTE-SIZE reads as 0 and both counts are always written.
	@XmlElement(name = "ITEM-BYTE-SIZE")
	protected long itembytesize;

	public long getFIXEDNUMBEROFITEMS() {
		return fixednumberofitems;
	}

	public void setFIXEDNUMBEROFITEMS(long value) {
		this.fixednumberofitems = value;
	}

	public long getITEMBYTESIZE() {
		return itembytesize;
	}

	public void setITEMBYTESIZE(long value) {
		this.itembytesize = value;
	}
}
