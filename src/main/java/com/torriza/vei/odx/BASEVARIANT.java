/*
 * JAXB binding of a BASE-VARIANT's own children on top of HIERARCHYELEMENT: diagnostic variables,
 * variable groups, the dynamically defined spec and the parent refs. They are written in that
 * propOrder, after the inherited elements. All four are optional, so each getter returns null when
 * its element was absent. A setter replaces the bound object, and setting null leaves that element
 * out when marshalling.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ODX BASE-VARIANT layer: what all variants of one ECU share.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BASE-VARIANT", propOrder = {"diagvariables", "variablegroups", "dyndefinedspec",
		"parentrefs"})
public class BASEVARIANT extends HIERARCHYELEMENT {
	@XmlElement(name = "DIAG-VARIABLES")
	protected DIAGVARIABLES diagvariables;
	@XmlElement(name = "VARIABLE-GROUPS")
	protected VARIABLEGROUPS variablegroups;
	@XmlElement(name = "DYN-DEFINED-SPEC")
	protected DYNDEFINEDSPEC dyndefinedspec;
	@XmlElement(name = "PARENT-REFS")
	protected PARENTREFS parentrefs;

	public DIAGVARIABLES getDIAGVARIABLES() {
		return diagvariables;
	}

	public void setDIAGVARIABLES(DIAGVARIABLES value) {
		this.diagvariables = value;
	}

	public VARIABLEGROUPS getVARIABLEGROUPS() {
		return variablegroups;
	}

	public void setVARIABLEGROUPS(VARIABLEGROUPS value) {
		this.variablegroups = value;
	}

	public DYNDEFINEDSPEC getDYNDEFINEDSPEC() {
		return dyndefinedspec;
	}

	public void setDYNDEFINEDSPEC(DYNDEFINEDSPEC value) {
		this.dyndefinedspec = value;
	}

	public PARENTREFS getPARENTREFS() {
		return parentrefs;
	}

	public void setPARENTREFS(PARENTREFS value) {
		this.parentrefs = value;
	}
}
