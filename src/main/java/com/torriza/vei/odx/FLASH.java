package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FLASH complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected contents contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FLASH">
 *   &lt;complexContent>
 *     &lt;extension base="{}ODXCATEGORY">
 *       &lt;sequence>
 *         &lt;element name="ECU-MEMS" type="{}ECU-MEMS" minOccurs="0"/>
 *         &lt;element name="ECU-MEM-CONNECTORS" type="{}ECU-MEM-CONNECTORS" minOccurs="0"/>
 *         &lt;element ref="{}ADDITIONAL-AUDIENCES" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FLASH", propOrder = {"ecumems", "ecumemconnectors", "additionalaudiences"})
public class FLASH extends ODXCATEGORY {

	// All three elements are optional, and a null field is left out when writing. Elements from
	// ODXCATEGORY are written before these.
	@XmlElement(name = "ECU-MEMS")
	protected ECUMEMS ecumems;
	@XmlElement(name = "ECU-MEM-CONNECTORS")
	protected ECUMEMCONNECTORS ecumemconnectors;
	// Access is FIELD, so these names must stay in step with propOrder.
	@XmlElement(name = "ADDITIONAL-AUDIENCES")
	protected ADDITIONALAUDIENCES additionalaudiences;

	/**
	 * Gets the value of the ecumems property.
	 * 
	 * @return possible object is {@link ECUMEMS }
	 */
	public ECUMEMS getECUMEMS() {
		return ecumems;
	}

	/**
	 * Sets the value of the ecumems property.
	 * 
	 * @param value
	 *            allowed object is {@link ECUMEMS }
	 */
	public void setECUMEMS(ECUMEMS value) {
		this.ecumems = value;
	}

	/**
	 * Gets the value of the ecumemconnectors property.
	 * 
	 * @return possible object is {@link ECUMEMCONNECTORS }
	 */
	public ECUMEMCONNECTORS getECUMEMCONNECTORS() {
		return ecumemconnectors;
	}

	/**
	 * Sets the value of the ecumemconnectors property.
	 * 
	 * @param value
	 *            allowed object is {@link ECUMEMCONNECTORS }
	 */
	public void setECUMEMCONNECTORS(ECUMEMCONNECTORS value) {
		this.ecumemconnectors = value;
	}

	/**
	 * Gets the value of the additionalaudiences property.
	 * 
	 * @return possible object is {@link ADDITIONALAUDIENCES }
	 */
	public ADDITIONALAUDIENCES getADDITIONALAUDIENCES() {
		return additionalaudiences;
	}

	/**
	 * Sets the value of the additionalaudiences property.
	 * 
	 * @param value
	 *            allowed object is {@link ADDITIONALAUDIENCES }
	 */
	public void setADDITIONALAUDIENCES(ADDITIONALAUDIENCES value) {
		this.additionalaudiences = value;
	}

}
