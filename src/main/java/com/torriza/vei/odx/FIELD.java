package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FIELD complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected contents contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FIELD">
 *   &lt;complexContent>
 *     &lt;extension base="{}COMPLEX-DOP">
 *       &lt;sequence>
 *         &lt;element name="BASIC-STRUCTURE-REF" type="{}ODXLINK" minOccurs="0"/>
 *         &lt;element name="BASIC-STRUCTURE-SNREF" type="{}SNREF" minOccurs="0"/>
 *         &lt;element name="ENV-DATA-DESC-REF" type="{}ODXLINK" minOccurs="0"/>
 *         &lt;element name="ENV-DATA-DESC-SNREF" type="{}SNREF" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="IS-VISIBLE" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FIELD", propOrder = {"basicstructureref", "basicstructuresnref", "envdatadescref",
		"envdatadescsnref"})
@XmlSeeAlso({ENDOFPDUFIELD.class, DYNAMICENDMARKERFIELD.class, STATICFIELD.class,
		DYNAMICLENGTHFIELD.class})
public abstract class FIELD extends COMPLEXDOP {

	// The REF and SNREF pairs are each optional, and this class neither requires one of a pair nor
	// forbids both.
	@XmlElement(name = "BASIC-STRUCTURE-REF")
	protected ODXLINK basicstructureref;
	@XmlElement(name = "BASIC-STRUCTURE-SNREF")
	protected SNREF basicstructuresnref;
	@XmlElement(name = "ENV-DATA-DESC-REF")
	protected ODXLINK envdatadescref;
	@XmlElement(name = "ENV-DATA-DESC-SNREF")
	protected SNREF envdatadescsnref;
	// The Boolean is left null when IS-VISIBLE is absent, which keeps "not given" apart from an
	// explicit false.
	@XmlAttribute(name = "IS-VISIBLE")
	protected Boolean isvisible;

	/**
	 * Gets the value of the basicstructureref property.
	 * 
	 * @return possible object is {@link ODXLINK }
	 */
	public ODXLINK getBASICSTRUCTUREREF() {
		return basicstructureref;
	}

	/**
	 * Sets the value of the basicstructureref property.
	 * 
	 * @param value
	 *            allowed object is {@link ODXLINK }
	 */
	public void setBASICSTRUCTUREREF(ODXLINK value) {
		this.basicstructureref = value;
	}

	/**
	 * Gets the value of the basicstructuresnref property.
	 * 
	 * @return possible object is {@link SNREF }
	 */
	public SNREF getBASICSTRUCTURESNREF() {
		return basicstructuresnref;
	}

	/**
	 * Sets the value of the basicstructuresnref property.
	 * 
	 * @param value
	 *            allowed object is {@link SNREF }
	 */
	public void setBASICSTRUCTURESNREF(SNREF value) {
		this.basicstructuresnref = value;
	}

	/**
	 * Gets the value of the envdatadescref property.
	 * 
	 * @return possible object is {@link ODXLINK }
	 */
	public ODXLINK getENVDATADESCREF() {
		return envdatadescref;
	}

	/**
	 * Sets the value of the envdatadescref property.
	 * 
	 * @param value
	 *            allowed object is {@link ODXLINK }
	 */
	public void setENVDATADESCREF(ODXLINK value) {
		this.envdatadescref = value;
	}

	/**
	 * Gets the value of the envdatadescsnref property.
	 * 
	 * @return possible object is {@link SNREF }
	 */
	public SNREF getENVDATADESCSNREF() {
		return envdatadescsnref;
	}

	/**
	 * Sets the value of the envdatadescsnref property.
	 * 
	 * @param value
	 *            allowed object is {@link SNREF }
	 */
	public void setENVDATADESCSNREF(SNREF value) {
		this.envdatadescsnref = value;
	}

	/**
	 * Gets the value of the isvisible property.
	 * 
	 * @return possible object is {@link Boolean }
	 */
	public boolean isISVISIBLE() {
		// A null value falls back to the schema default of true, so a missing attribute reads as
		// visible.
		if (isvisible == null) {
			return true;
		} else {
			return isvisible;
		}
	}

	/**
	 * Sets the value of the isvisible property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 */
	public void setISVISIBLE(Boolean value) {
		// Passing null restores the default of true for the getter, and the attribute is then left
		// out when writing.
		this.isvisible = value;
	}

}
