package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ECU-GROUP complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ECU-GROUP">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}SHORT-NAME"/>
 *         &lt;element ref="{}LONG-NAME" minOccurs="0"/>
 *         &lt;element ref="{}DESC" minOccurs="0"/>
 *         &lt;element ref="{}GROUP-MEMBERS"/>
 *       &lt;/sequence>
 *       &lt;attribute name="OID" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECU-GROUP", propOrder = {
    "shortname",
    "longname",
    "desc",
    "groupmembers"
})
public class ECUGROUP {

    // SHORT-NAME maps to a plain String, while LONG-NAME and DESC map to their own classes.
    // propOrder fixes the written order as SHORT-NAME, LONG-NAME, DESC, GROUP-MEMBERS; keep it in
    // step with the schema sequence.
    @XmlElement(name = "SHORT-NAME", required = true)
    protected String shortname;
    @XmlElement(name = "LONG-NAME")
    protected LONGNAME longname;
    // The field is named desc and typed DESCRIPTION. Only the name in @XmlElement decides the XML
    // element, DESC.
    @XmlElement(name = "DESC")
    protected DESCRIPTION desc;
    // Required by the schema, but not checked on unmarshal without one, so this can be null.
    @XmlElement(name = "GROUP-MEMBERS", required = true)
    protected GROUPMEMBERS groupmembers;
    // OID is an ordinary optional string, not an @XmlID. JAXB does not use it for reference
    // resolution or require it to be unique.
    @XmlAttribute(name = "OID")
    protected String oid;

    /**
     * Gets the value of the shortname property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSHORTNAME() {
        return shortname;
    }

    /**
     * Sets the value of the shortname property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSHORTNAME(String value) {
        this.shortname = value;
    }

    /**
     * Gets the value of the longname property.
     * 
     * @return
     *     possible object is
     *     {@link LONGNAME }
     *     
     */
    public LONGNAME getLONGNAME() {
        return longname;
    }

    /**
     * Sets the value of the longname property.
     * 
     * @param value
     *     allowed object is
     *     {@link LONGNAME }
     *     
     */
    public void setLONGNAME(LONGNAME value) {
        this.longname = value;
    }

    /**
     * Gets the value of the desc property.
     * 
     * @return
     *     possible object is
     *     {@link DESCRIPTION }
     *     
     */
    public DESCRIPTION getDESC() {
        return desc;
    }

    /**
     * Sets the value of the desc property.
     * 
     * @param value
     *     allowed object is
     *     {@link DESCRIPTION }
     *     
     */
    public void setDESC(DESCRIPTION value) {
        this.desc = value;
    }

    /**
     * Gets the value of the groupmembers property.
     * 
     * @return
     *     possible object is
     *     {@link GROUPMEMBERS }
     *     
     */
    public GROUPMEMBERS getGROUPMEMBERS() {
        // Returns the live wrapper object, or null when GROUP-MEMBERS was missing.
        return groupmembers;
    }

    /**
     * Sets the value of the groupmembers property.
     * 
     * @param value
     *     allowed object is
     *     {@link GROUPMEMBERS }
     *     
     */
    public void setGROUPMEMBERS(GROUPMEMBERS value) {
        this.groupmembers = value;
    }

    /**
     * Gets the value of the oid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOID() {
        return oid;
    }

    /**
     * Sets the value of the oid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOID(String value) {
        this.oid = value;
    }

}
