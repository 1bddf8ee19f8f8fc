package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FUNCTIONAL-GROUP complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected contents contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FUNCTIONAL-GROUP">
 *   &lt;complexContent>
 *     &lt;extension base="{}HIERARCHY-ELEMENT">
 *       &lt;sequence>
 *         &lt;element ref="{}DIAG-VARIABLES" minOccurs="0"/>
 *         &lt;element ref="{}VARIABLE-GROUPS" minOccurs="0"/>
 *         &lt;element ref="{}PARENT-REFS" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FUNCTIONAL-GROUP", propOrder = {"diagvariables", "variablegroups", "parentrefs"})
public class FUNCTIONALGROUP extends HIERARCHYELEMENT {

	// Each element is optional, and a null field is left out when writing. Elements from
	// HIERARCHYELEMENT are written before these three, in propOrder order.
	@XmlElement(name = "DIAG-VARIABLES")
	protected DIAGVARIABLES diagvariables;
	@XmlElement(name = "VARIABLE-GROUPS")
	protected VARIABLEGROUPS variablegroups;
	// Access is FIELD, so the propOrder entry must match this field name exactly.
	@XmlElement(name = "PARENT-REFS")
	protected PARENTREFS parentrefs;

	/**
	 * Gets the value of the diagvariables property.
	 * 
	 * @return possible object is {@link DIAGVARIABLES }
	 */
	public DIAGVARIABLES getDIAGVARIABLES() {
		return diagvariables;
	}

	/**
	 * Sets the value of the diagvariables property.
	 * 
	 * @param value
	 *            allowed object is {@link DIAGVARIABLES }
	 */
	public void setDIAGVARIABLES(DIAGVARIABLES value) {
		this.diagvariables = value;
	}

	/**
	 * Gets the value of the variablegroups property.
	 * 
	 * @return possible object is {@link VARIABLEGROUPS }
	 */
	public VARIABLEGROUPS getVARIABLEGROUPS() {
		return variablegroups;
	}

	/**
	 * Sets the value of the variablegroups property.
	 * 
	 * @param value
	 *            allowed object is {@link VARIABLEGROUPS }
	 */
	public void setVARIABLEGROUPS(VARIABLEGROUPS value) {
		this.variablegroups = value;
	}

	/**
	 * Gets the value of the parentrefs property.
	 * 
	 * @return possible object is {@link PARENTREFS }
	 */
	public PARENTREFS getPARENTREFS() {
		return parentrefs;
	}

	/**
	 * Sets the value of the parentrefs property.
	 * 
	 * @param value
	 *            allowed object is {@link PARENTREFS }
	 */
	public void setPARENTREFS(PARENTREFS value) {
		this.parentrefs = value;
	}

}
