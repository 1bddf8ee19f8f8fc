package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FUNCTION-OUT-PARAM complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected contents contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FUNCTION-OUT-PARAM">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}SHORT-NAME"/>
 *         &lt;element ref="{}LONG-NAME" minOccurs="0"/>
 *         &lt;element ref="{}DESC" minOccurs="0"/>
 *         &lt;element name="UNIT-REF" type="{}ODXLINK" minOccurs="0"/>
 *         &lt;element ref="{}PHYSICAL-TYPE"/>
 *         &lt;element name="OUT-PARAM-IF-SNREF" type="{}SNREF" minOccurs="0"/>
 *         &lt;element ref="{}FUNCTION-DIAG-COMMCONNECTOR" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FUNCTION-OUT-PARAM", propOrder = {"shortname", "longname", "desc", "unitref",
		"physicaltype", "outparamifsnref", "functiondiagcommconnector"})
public class FUNCTIONOUTPARAM {

	// Access is FIELD, so these field names must match propOrder, which fixes the schema's element
	// order. SHORT-NAME is required, but nothing here rejects null.
	@XmlElement(name = "SHORT-NAME", required = true)
	protected String shortname;
	@XmlElement(name = "LONG-NAME")
	protected LONGNAME longname;
	@XmlElement(name = "DESC")
	protected DESCRIPTION desc;
	// UNIT-REF is optional, and null means no unit is referenced.
	@XmlElement(name = "UNIT-REF")
	protected ODXLINK unitref;
	// PHYSICAL-TYPE is required and must come after UNIT-REF and before OUT-PARAM-IF-SNREF.
	// Reordering propOrder changes the written order.
	@XmlElement(name = "PHYSICAL-TYPE", required = true)
	protected PHYSICALTYPE physicaltype;
	// The output-side reference is an SNREF, named OUT-PARAM-IF-SNREF in XML.
	@XmlElement(name = "OUT-PARAM-IF-SNREF")
	protected SNREF outparamifsnref;
	// The connector is optional, is the last element in the sequence, and is omitted when null.
	@XmlElement(name = "FUNCTION-DIAG-COMMCONNECTOR")
	protected FUNCTIONDIAGCOMMCONNECTOR functiondiagcommconnector;

	/**
	 * Gets the value of the shortname property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getSHORTNAME() {
		return shortname;
	}

	/**
	 * Sets the value of the shortname property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setSHORTNAME(String value) {
		this.shortname = value;
	}

	/**
	 * Gets the value of the longname property.
	 * 
	 * @return possible object is {@link LONGNAME }
	 */
	public LONGNAME getLONGNAME() {
		return longname;
	}

	/**
	 * Sets the value of the longname property.
	 * 
	 * @param value
	 *            allowed object is {@link LONGNAME }
	 */
	public void setLONGNAME(LONGNAME value) {
		this.longname = value;
	}

	/**
	 * Gets the value of the desc property.
	 * 
	 * @return possible object is {@link DESCRIPTION }
	 */
	public DESCRIPTION getDESC() {
		return desc;
	}

	/**
	 * Sets the value of the desc property.
	 * 
	 * @param value
	 *            allowed object is {@link DESCRIPTION }
	 */
	public void setDESC(DESCRIPTION value) {
		this.desc = value;
	}

	/**
	 * Gets the value of the unitref property.
	 * 
	 * @return possible object is {@link ODXLINK }
	 */
	public ODXLINK getUNITREF() {
		return unitref;
	}

	/**
	 * Sets the value of the unitref property.
	 * 
	 * @param value
	 *            allowed object is {@link ODXLINK }
	 */
	public void setUNITREF(ODXLINK value) {
		this.unitref = value;
	}

	/**
	 * Gets the value of the physicaltype property.
	 * 
	 * @return possible object is {@link PHYSICALTYPE }
	 */
	public PHYSICALTYPE getPHYSICALTYPE() {
		return physicaltype;
	}

	/**
	 * Sets the value of the physicaltype property.
	 * 
	 * @param value
	 *            allowed object is {@link PHYSICALTYPE }
	 */
	public void setPHYSICALTYPE(PHYSICALTYPE value) {
		this.physicaltype = value;
	}

	/**
	 * Gets the value of the outparamifsnref property.
	 * 
	 * @return possible object is {@link SNREF }
	 */
	public SNREF getOUTPARAMIFSNREF() {
		return outparamifsnref;
	}

	/**
	 * Sets the value of the outparamifsnref property.
	 * 
	 * @param value
	 *            allowed object is {@link SNREF }
	 */
	public void setOUTPARAMIFSNREF(SNREF value) {
		this.outparamifsnref = value;
	}

	/**
	 * Gets the value of the functiondiagcommconnector property.
	 * 
	 * @return possible object is {@link FUNCTIONDIAGCOMMCONNECTOR }
	 */
	public FUNCTIONDIAGCOMMCONNECTOR getFUNCTIONDIAGCOMMCONNECTOR() {
		return functiondiagcommconnector;
	}

	/**
	 * Sets the value of the functiondiagcommconnector property.
	 * 
	 * @param value
	 *            allowed object is {@link FUNCTIONDIAGCOMMCONNECTOR }
	 */
	public void setFUNCTIONDIAGCOMMCONNECTOR(FUNCTIONDIAGCOMMCONNECTOR value) {
		this.functiondiagcommconnector = value;
	}

}
