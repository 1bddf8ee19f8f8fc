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
 * <p>Java class for ECU-MEM-CONNECTOR complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ECU-MEM-CONNECTOR">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}SHORT-NAME"/>
 *         &lt;element ref="{}LONG-NAME" minOccurs="0"/>
 *         &lt;element ref="{}DESC" minOccurs="0"/>
 *         &lt;element ref="{}ADMIN-DATA" minOccurs="0"/>
 *         &lt;element ref="{}FLASH-CLASSS" minOccurs="0"/>
 *         &lt;element ref="{}SESSION-DESCS" minOccurs="0"/>
 *         &lt;element ref="{}IDENT-DESCS" minOccurs="0"/>
 *         &lt;element ref="{}ECU-MEM-REF"/>
 *         &lt;element ref="{}LAYER-REFS" minOccurs="0"/>
 *         &lt;element ref="{}ALL-VARIANT-REFS" minOccurs="0"/>
 *         &lt;element ref="{}SDGS" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ID" use="required" type="{http://www.w3.org/2001/XMLSchema}ID" />
 *       &lt;attribute name="OID" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECU-MEM-CONNECTOR", propOrder = {
    "shortname",
    "longname",
    "desc",
    "admindata",
    "flashclasss",
    "sessiondescs",
    "identdescs",
    "ecumemref",
    "layerrefs",
    "allvariantrefs",
    "sdgs"
})
public class ECUMEMCONNECTOR {

    // propOrder fixes the eleven elements in schema order, with ECU-MEM-REF between IDENT-DESCS
    // and LAYER-REFS. Any field rename or reorder must be mirrored there, or the JAXB context
    // fails to build.
    @XmlElement(name = "SHORT-NAME", required = true)
    protected String shortname;
    @XmlElement(name = "LONG-NAME")
    protected LONGNAME longname;
    @XmlElement(name = "DESC")
    protected DESCRIPTION desc;
    @XmlElement(name = "ADMIN-DATA")
    protected ADMINDATA admindata;
    // The element name FLASH-CLASSS must match the schema exactly. The field name and its
    // propOrder entry have to stay identical to each other.
    @XmlElement(name = "FLASH-CLASSS")
    protected FLASHCLASSS flashclasss;
    // FLASH-CLASSS, SESSION-DESCS and IDENT-DESCS are optional wrappers. Null means absent, and
    // nothing is written for them.
    @XmlElement(name = "SESSION-DESCS")
    protected SESSIONDESCS sessiondescs;
    @XmlElement(name = "IDENT-DESCS")
    protected IDENTDESCS identdescs;
    // Typed ODXLINK and not annotated @XmlIDREF, so JAXB does not bind this to the ECUMEM object
    // with the matching ID. Following the link is left to the caller. Required by the schema, but
    // possibly null after unmarshalling without one.
    @XmlElement(name = "ECU-MEM-REF", required = true)
    protected ODXLINK ecumemref;
    // LAYER-REFS, ALL-VARIANT-REFS and SDGS are optional. They stay null when absent.
    @XmlElement(name = "LAYER-REFS")
    protected LAYERREFS layerrefs;
    @XmlElement(name = "ALL-VARIANT-REFS")
    protected ALLVARIANTREFS allvariantrefs;
    @XmlElement(name = "SDGS")
    protected SDGS sdgs;
    // The single @XmlID of this class, so it must be unique among ID values in the document.
    // Whitespace is collapsed only on unmarshal; the marshalled value is the field as set.
    @XmlAttribute(name = "ID", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    // OID is an ordinary string with no collapsing, and JAXB does not require it to be unique.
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
     * Gets the value of the admindata property.
     * 
     * @return
     *     possible object is
     *     {@link ADMINDATA }
     *     
     */
    public ADMINDATA getADMINDATA() {
        return admindata;
    }

    /**
     * Sets the value of the admindata property.
     * 
     * @param value
     *     allowed object is
     *     {@link ADMINDATA }
     *     
     */
    public void setADMINDATA(ADMINDATA value) {
        this.admindata = value;
    }

    /**
     * Gets the value of the flashclasss property.
     * 
     * @return
     *     possible object is
     *     {@link FLASHCLASSS }
     *     
     */
    public FLASHCLASSS getFLASHCLASSS() {
        return flashclasss;
    }

    /**
     * Sets the value of the flashclasss property.
     * 
     * @param value
     *     allowed object is
     *     {@link FLASHCLASSS }
     *     
     */
    public void setFLASHCLASSS(FLASHCLASSS value) {
        this.flashclasss = value;
    }

    /**
     * Gets the value of the sessiondescs property.
     * 
     * @return
     *     possible object is
     *     {@link SESSIONDESCS }
     *     
     */
    public SESSIONDESCS getSESSIONDESCS() {
        return sessiondescs;
    }

    /**
     * Sets the value of the sessiondescs property.
     * 
     * @param value
     *     allowed object is
     *     {@link SESSIONDESCS }
     *     
     */
    public void setSESSIONDESCS(SESSIONDESCS value) {
        this.sessiondescs = value;
    }

    /**
     * Gets the value of the identdescs property.
     * 
     * @return
     *     possible object is
     *     {@link IDENTDESCS }
     *     
     */
    public IDENTDESCS getIDENTDESCS() {
        return identdescs;
    }

    /**
     * Sets the value of the identdescs property.
     * 
     * @param value
     *     allowed object is
     *     {@link IDENTDESCS }
     *     
     */
    public void setIDENTDESCS(IDENTDESCS value) {
        this.identdescs = value;
    }

    /**
     * Gets the value of the ecumemref property.
     * 
     * @return
     *     possible object is
     *     {@link ODXLINK }
     *     
     */
    public ODXLINK getECUMEMREF() {
        // May return null; callers should not assume the required reference is present.
        return ecumemref;
    }

    /**
     * Sets the value of the ecumemref property.
     * 
     * @param value
     *     allowed object is
     *     {@link ODXLINK }
     *     
     */
    public void setECUMEMREF(ODXLINK value) {
        // Nothing here rejects null. A connector without ECU-MEM-REF does not conform to the
        // schema.
        this.ecumemref = value;
    }

    /**
     * Gets the value of the layerrefs property.
     * 
     * @return
     *     possible object is
     *     {@link LAYERREFS }
     *     
     */
    public LAYERREFS getLAYERREFS() {
        return layerrefs;
    }

    /**
     * Sets the value of the layerrefs property.
     * 
     * @param value
     *     allowed object is
     *     {@link LAYERREFS }
     *     
     */
    public void setLAYERREFS(LAYERREFS value) {
        this.layerrefs = value;
    }

    /**
     * Gets the value of the allvariantrefs property.
     * 
     * @return
     *     possible object is
     *     {@link ALLVARIANTREFS }
     *     
     */
    public ALLVARIANTREFS getALLVARIANTREFS() {
        return allvariantrefs;
    }

    /**
     * Sets the value of the allvariantrefs property.
     * 
     * @param value
     *     allowed object is
     *     {@link ALLVARIANTREFS }
     *     
     */
    public void setALLVARIANTREFS(ALLVARIANTREFS value) {
        this.allvariantrefs = value;
    }

    /**
     * Gets the value of the sdgs property.
     * 
     * @return
     *     possible object is
     *     {@link SDGS }
     *     
     */
    public SDGS getSDGS() {
        return sdgs;
    }

    /**
     * Sets the value of the sdgs property.
     * 
     * @param value
     *     allowed object is
     *     {@link SDGS }
     *     
     */
    public void setSDGS(SDGS value) {
        this.sdgs = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getID() {
        // Null if the document lacked the ID attribute and was unmarshalled without schema
        // validation.
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setID(String value) {
        // Kept exactly as given. Leading or trailing spaces set here survive marshalling, unlike
        // values read from XML.
        this.id = value;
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
