package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>
 * Java class for EXTERNAL-DOC complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected contents contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EXTERNAL-DOC">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="HREF" use="required" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EXTERNAL-DOC", propOrder = {"value"})
public class EXTERNALDOC {

	// XmlValue binds this field to the element's text content, so it cannot sit alongside child
	// elements. It is the only entry in propOrder.
	@XmlValue
	protected String value;
	// HREF is a required attribute typed anyURI, but it is held as a String and no URI syntax
	// check happens here.
	@XmlAttribute(name = "HREF", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String href;

	/**
	 * Gets the value of the value property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of the value property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Gets the value of the href property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getHREF() {
		return href;
	}

	/**
	 * Sets the value of the href property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setHREF(String value) {
		this.href = value;
	}

}
