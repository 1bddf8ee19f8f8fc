package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for EXTERNAL-ACCESS-METHOD complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected contents contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EXTERNAL-ACCESS-METHOD">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}SHORT-NAME"/>
 *         &lt;element ref="{}LONG-NAME" minOccurs="0"/>
 *         &lt;element ref="{}DESC" minOccurs="0"/>
 *         &lt;element ref="{}METHOD"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ID" use="required" type="{http://www.w3.org/2001/XMLSchema}ID" />
 *       &lt;attribute name="OID" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EXTERNAL-ACCESS-METHOD", propOrder = {"shortname", "longname", "desc", "method"})
public class EXTERNALACCESSMETHOD {

	// Access is FIELD, so these field names must match the propOrder entries. SHORT-NAME is
	// required by the schema, but nothing here rejects null.
	@XmlElement(name = "SHORT-NAME", required = true)
	protected String shortname;
	@XmlElement(name = "LONG-NAME")
	protected LONGNAME longname;
	@XmlElement(name = "DESC")
	protected DESCRIPTION desc;
	// METHOD is a plain required string with no adapter, so surrounding whitespace in the element
	// text is kept.
	@XmlElement(name = "METHOD", required = true)
	protected String method;
	// When reading, the adapter trims the ID and collapses inner whitespace runs, so " X  Y "
	// becomes "X Y". The value is an XmlID and must be unique within one document for references
	// to resolve.
	@XmlAttribute(name = "ID", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "ID")
	@XmlID
	protected String id;
	// OID is stored verbatim, with no whitespace handling.
	@XmlAttribute(name = "OID")
	protected String oid;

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
	 * Gets the value of the method property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getMETHOD() {
		return method;
	}

	/**
	 * Sets the value of the method property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setMETHOD(String value) {
		this.method = value;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getID() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setID(String value) {
		this.id = value;
	}

	/**
	 * Gets the value of the oid property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getOID() {
		return oid;
	}

	/**
	 * Sets the value of the oid property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setOID(String value) {
		this.oid = value;
	}

}
