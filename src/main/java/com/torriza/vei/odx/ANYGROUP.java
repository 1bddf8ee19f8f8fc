/*
 * Subclasses add only their XmlType name. XmlTransient keeps this class out of the schema, so the
 * any list appears inside each subclass's element. With lax, children whose names JAXB knows
 * become bound objects and the rest stay DOM elements. getAny creates the list on first use.
 */
package com.torriza.vei.odx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the ODX groups whose items have no class in this model: the items are kept as read (DOM elements) and
 * written back unchanged.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class ANYGROUP {
	@XmlAnyElement(lax = true)
	protected List<Object> any;

	public List<Object> getAny() {
		if (any == null) {
			any = new ArrayList<Object>();
		}
		return any;
	}
}
