/*
 * Binds SINGLE-ECU-JOB. The DIAGCOMM base maps its own elements, and every later child, such as
 * PROG-CODES or INPUT-PARAMS, is kept untyped in one list.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX SINGLE-ECU-JOB; its PROG-CODES, INPUT-PARAMS, OUTPUT-PARAMS and NEG-OUTPUT-PARAMS are kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SINGLE-ECU-JOB", propOrder = {"any"})
public class SINGLEECUJOB extends DIAGCOMM {
	// lax = true turns a child into an object only when its name matches a known root element; any
	// other child stays a DOM Element, in document order.
	@XmlAnyElement(lax = true)
	protected List<Object> any;

	public List<Object> getAny() {
		if (any == null) {
			any = new ArrayList<Object>();
		}
		return any;
	}
}
