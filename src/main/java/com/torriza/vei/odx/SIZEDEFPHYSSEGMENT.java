/*
 * Adds SEGMENT-SIZE to the PHYSSEGMENT fields; because a subclass's elements follow its base's, it
 * is written after START-ADDRESS.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX physical segment given by start address and size.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SIZEDEF-PHYS-SEGMENT", propOrder = {"segmentsize"})
public class SIZEDEFPHYSSEGMENT extends PHYSSEGMENT {
	// Primitive long: a missing SEGMENT-SIZE becomes 0, and marshalling always writes a value.
	@XmlElement(name = "SEGMENT-SIZE")
	protected long segmentsize;

	public long getSEGMENTSIZE() {
		return segmentsize;
	}

	public void setSEGMENTSIZE(long value) {
		this.segmentsize = value;
	}
}
