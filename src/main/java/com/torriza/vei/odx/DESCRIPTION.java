/*
 * Holds a description without parsing its markup, so it can be written back in the same order.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX DESC: mixed text and XHTML elements, kept as read, and the TI (text identifier).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DESCRIPTION", propOrder = {"content"})
public class DESCRIPTION {
	// Mixed content: text runs arrive as String and, since lax is off, each child element arrives
	// as a DOM Element, in document order.
	@XmlMixed
	@XmlAnyElement
	protected List<Object> content;
	@XmlAttribute(name = "TI")
	protected String ti;

	// Creates the list on first call and returns the live list.
	public List<Object> getContent() {
		if (content == null) {
			content = new ArrayList<Object>();
		}
		return content;
	}

	public String getTI() {
		return ti;
	}

	public void setTI(String value) {
		this.ti = value;
	}
}
