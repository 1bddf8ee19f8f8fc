package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for FILTER complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected contents contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FILTER">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="FILTER-START" type="{http://www.w3.org/2001/XMLSchema}hexBinary"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FILTER", propOrder = {"filterstart"})
@XmlSeeAlso({SIZEDEFFILTER.class, ADDRDEFFILTER.class})
public abstract class FILTER {

	// The adapter turns hex text into bytes, so "0A1B" becomes {0x0A, 0x1B}. Hex text with an odd
	// length is rejected with an IllegalArgumentException. The type is String because that is the
	// adapter's value type.
	@XmlElement(name = "FILTER-START", required = true, type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] filterstart;

	/**
	 * Gets the value of the filterstart property.
	 * 
	 * @return possible object is byte[]
	 */
	public byte[] getFILTERSTART() {
		// Returns the stored array itself, so changes made by the caller show in this object.
		return filterstart;
	}

	/**
	 * Sets the value of the filterstart property.
	 * 
	 * @param value
	 *            allowed object is byte[]
	 */
	public void setFILTERSTART(byte[] value) {
		// Stores the caller's array reference without copying it. A null value is allowed here.
		this.filterstart = value;
	}

}
