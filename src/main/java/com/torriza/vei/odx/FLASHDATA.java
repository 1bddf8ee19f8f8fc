package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for FLASHDATA complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected contents contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FLASHDATA">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}SHORT-NAME"/>
 *         &lt;element ref="{}LONG-NAME" minOccurs="0"/>
 *         &lt;element ref="{}DESC" minOccurs="0"/>
 *         &lt;element ref="{}SIZE-LENGTH" minOccurs="0"/>
 *         &lt;element ref="{}ADDRESS-LENGTH" minOccurs="0"/>
 *         &lt;element ref="{}DATAFORMAT"/>
 *         &lt;element ref="{}ENCRYPT-COMPRESS-METHOD" minOccurs="0"/>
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
@XmlType(name = "FLASHDATA", propOrder = {"shortname", "longname", "desc", "sizelength",
		"addresslength", "dataformat", "encryptcompressmethod"})
@XmlSeeAlso({INTERNFLASHDATA.class, EXTERNFLASHDATA.class})
public abstract class FLASHDATA {

	// Access is FIELD, so propOrder lists these field names in schema order. Renaming one without
	// updating propOrder breaks the JAXB context. SHORT-NAME is required, yet nothing here rejects
	// null.
	@XmlElement(name = "SHORT-NAME", required = true)
	protected String shortname;
	@XmlElement(name = "LONG-NAME")
	protected LONGNAME longname;
	@XmlElement(name = "DESC")
	protected DESCRIPTION desc;
	// An unsignedInt runs from 0 to 4294967295, which does not fit in an int, hence Long. A null
	// value means the element was absent. Nothing here rejects negative values.
	@XmlElement(name = "SIZE-LENGTH")
	@XmlSchemaType(name = "unsignedInt")
	protected Long sizelength;
	// Same range as SIZE-LENGTH, so Long and null mean the same thing here.
	@XmlElement(name = "ADDRESS-LENGTH")
	@XmlSchemaType(name = "unsignedInt")
	protected Long addresslength;
	// DATAFORMAT is required by the schema and sits between the optional length elements and the
	// optional method.
	@XmlElement(name = "DATAFORMAT", required = true)
	protected DATAFORMAT dataformat;
	@XmlElement(name = "ENCRYPT-COMPRESS-METHOD")
	protected ENCRYPTCOMPRESSMETHOD encryptcompressmethod;
	// When reading, the adapter trims the ID and collapses inner whitespace, so " F  1 " becomes
	// "F 1". As an XmlID it must be unique within one document.
	@XmlAttribute(name = "ID", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "ID")
	@XmlID
	protected String id;
	// OID is kept verbatim.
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
	 * Gets the value of the sizelength property.
	 * 
	 * @return possible object is {@link Long }
	 */
	public Long getSIZELENGTH() {
		return sizelength;
	}

	/**
	 * Sets the value of the sizelength property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 */
	public void setSIZELENGTH(Long value) {
		this.sizelength = value;
	}

	/**
	 * Gets the value of the addresslength property.
	 * 
	 * @return possible object is {@link Long }
	 */
	public Long getADDRESSLENGTH() {
		return addresslength;
	}

	/**
	 * Sets the value of the addresslength property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 */
	public void setADDRESSLENGTH(Long value) {
		this.addresslength = value;
	}

	/**
	 * Gets the value of the dataformat property.
	 * 
	 * @return possible object is {@link DATAFORMAT }
	 */
	public DATAFORMAT getDATAFORMAT() {
		return dataformat;
	}

	/**
	 * Sets the value of the dataformat property.
	 * 
	 * @param value
	 *            allowed object is {@link DATAFORMAT }
	 */
	public void setDATAFORMAT(DATAFORMAT value) {
		this.dataformat = value;
	}

	/**
	 * Gets the value of the encryptcompressmethod property.
	 * 
	 * @return possible object is {@link ENCRYPTCOMPRESSMETHOD }
	 */
	public ENCRYPTCOMPRESSMETHOD getENCRYPTCOMPRESSMETHOD() {
		return encryptcompressmethod;
	}

	/**
	 * Sets the value of the encryptcompressmethod property.
	 * 
	 * @param value
	 *            allowed object is {@link ENCRYPTCOMPRESSMETHOD }
	 */
	public void setENCRYPTCOMPRESSMETHOD(ENCRYPTCOMPRESSMETHOD value) {
		this.encryptcompressmethod = value;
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
