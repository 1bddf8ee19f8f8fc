package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FUNCTION-NODE-GROUP complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected contents contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FUNCTION-NODE-GROUP">
 *   &lt;complexContent>
 *     &lt;extension base="{}BASE-FUNCTION-NODE">
 *       &lt;sequence>
 *         &lt;element ref="{}FUNCTION-NODE-REFS" minOccurs="0"/>
 *         &lt;element ref="{}FUNCTION-NODE-GROUPS" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FUNCTION-NODE-GROUP", propOrder = {"functionnoderefs", "functionnodegroups"})
public class FUNCTIONNODEGROUP extends BASEFUNCTIONNODE {

	// Both elements are optional and are omitted when null. Elements from BASEFUNCTIONNODE are
	// written first, then these two in propOrder order.
	@XmlElement(name = "FUNCTION-NODE-REFS")
	protected FUNCTIONNODEREFS functionnoderefs;
	// Access is FIELD, so this field name must match its propOrder entry.
	@XmlElement(name = "FUNCTION-NODE-GROUPS")
	protected FUNCTIONNODEGROUPS functionnodegroups;

	/**
	 * Gets the value of the functionnoderefs property.
	 * 
	 * @return possible object is {@link FUNCTIONNODEREFS }
	 */
	public FUNCTIONNODEREFS getFUNCTIONNODEREFS() {
		return functionnoderefs;
	}

	/**
	 * Sets the value of the functionnoderefs property.
	 * 
	 * @param value
	 *            allowed object is {@link FUNCTIONNODEREFS }
	 */
	public void setFUNCTIONNODEREFS(FUNCTIONNODEREFS value) {
		this.functionnoderefs = value;
	}

	/**
	 * Gets the value of the functionnodegroups property.
	 * 
	 * @return possible object is {@link FUNCTIONNODEGROUPS }
	 */
	public FUNCTIONNODEGROUPS getFUNCTIONNODEGROUPS() {
		return functionnodegroups;
	}

	/**
	 * Sets the value of the functionnodegroups property.
	 * 
	 * @param value
	 *            allowed object is {@link FUNCTIONNODEGROUPS }
	 */
	public void setFUNCTIONNODEGROUPS(FUNCTIONNODEGROUPS value) {
		this.functionnodegroups = value;
	}

}
