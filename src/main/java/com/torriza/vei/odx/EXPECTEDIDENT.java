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
 * Java class for EXPECTED-IDENT complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected contents contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EXPECTED-IDENT">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}SHORT-NAME"/>
 *         &lt;element ref="{}LONG-NAME" minOccurs="0"/>
 *         &lt;element ref="{}DESC" minOccurs="0"/>
 *         &lt;element ref="{}IDENT-VALUES"/>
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
@XmlType(name = "EXPECTED-IDENT", propOrder = {"shortname", "longname", "desc", "identvalues"})
public class EXPECTEDIDENT {

	// Access is FIELD, so JAXB reads and writes these fields directly and propOrder lists field
	// names. Renaming a field without updating propOrder makes creating the JAXB context fail.
	@XmlElement(name = "SHORT-NAME", required = true)
	protected String shortname;
	@XmlElement(name = "LONG-NAME")
	protected LONGNAME longname;
	@XmlElement(name = "DESC")
	protected DESCRIPTION desc;
	// IDENT-VALUES is required by the schema and comes last in the sequence. Nothing in this class
	// rejects a null value.
	@XmlElement(name = "IDENT-VALUES", required = true)
	protected IDENTVALUES identvalues;
	// When reading, the collapsed-string adapter trims the ID and folds each run of inner
	// whitespace to one space, so " A  B " becomes "A B". As an XmlID it is the key that ID
	// references resolve against, so it must be unique within one document.
	@XmlAttribute(name = "ID", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "ID")
	@XmlID
	protected String id;
	// OID has no adapter, so its whitespace is kept exactly as read.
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
	 * Gets the value of the identvalues property.
	 * 
	 * @return possible object is {@link IDENTVALUES }
	 */
	public IDENTVALUES getIDENTVALUES() {
		return identvalues;
	}

	/**
	 * Sets the value of the identvalues property.
	 * 
	 * @param value
	 *            allowed object is {@link IDENTVALUES }
	 */
	public void setIDENTVALUES(IDENTVALUES value) {
		this.identvalues = value;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getID() {
		// Returns the collapsed form, not the raw attribute text.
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
