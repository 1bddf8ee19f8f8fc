/*
 * Binds MEM in two parts, in this order: every child before FLASHDATAS, such as SESSIONS and
 * DATABLOCKS, goes untyped into one list, and the FLASHDATA children go into a typed list.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX MEM of an ECU-MEM: SESSIONS and DATABLOCKS (kept as read) and the FLASHDATAS.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MEM", propOrder = {"any", "flashdatas"})
public class MEM {
	// lax = true turns a child into an object when its name matches a known root element and keeps
	// any other child as a DOM Element.
	@XmlAnyElement(lax = true)
	protected List<Object> any;
	// A null list writes no FLASHDATAS wrapper; after getFLASHDATAS has made an empty list, JAXB
	// writes an empty FLASHDATAS element.
	@XmlElementWrapper(name = "FLASHDATAS")
	@XmlElement(name = "FLASHDATA")
	protected List<FLASHDATA> flashdatas;

	public List<Object> getAny() {
		if (any == null) {
			any = new ArrayList<Object>();
		}
		return any;
	}

	public List<FLASHDATA> getFLASHDATAS() {
		if (flashdatas == null) {
			flashdatas = new ArrayList<FLASHDATA>();
		}
		return flashdatas;
	}
}
