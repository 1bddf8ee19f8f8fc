/*
 * Binds PHYS-MEM to the inherited name fields, followed by a PHYS-SEGMENTS wrapper that holds the
 * segments in document order.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX PHYS-MEM of an ECU-MEM: its physical segments.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PHYS-MEM", propOrder = {"shortname", "longname", "desc", "physsegments"})
public class PHYSMEM extends NAMEDELEMENT {
	// PHYSSEGMENT is abstract, so each PHYS-SEGMENT child names its concrete class through
	// xsi:type, for example xsi:type="SIZEDEF-PHYS-SEGMENT".
	@XmlElementWrapper(name = "PHYS-SEGMENTS")
	@XmlElement(name = "PHYS-SEGMENT")
	protected List<PHYSSEGMENT> physsegments;

	// Never null; once this has made an empty list, marshalling writes an empty PHYS-SEGMENTS
	// wrapper instead of leaving it out.
	public List<PHYSSEGMENT> getPHYSSEGMENTS() {
		if (physsegments == null) {
			physsegments = new ArrayList<PHYSSEGMENT>();
		}
		return physsegments;
	}
}
