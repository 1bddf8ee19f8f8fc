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
 * <p>Java class for DIAG-COMM complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DIAG-COMM", propOrder = {
    "shortname",
    "longname",
    "desc",
    "admindata",
    "sdgs",
    "functclassrefs",
    "audience",
    "protocolsnrefs",
    "relateddiagcommrefs",
    "preconditionstaterefs",
    "statetransitionrefs"
})
@XmlSeeAlso({
    // Listing the two subclasses pulls them into any JAXB context built from DIAGCOMM. DIAGCOMM is
    // abstract, so without them no DIAG-COMM content could be unmarshalled into an object.
    DIAGSERVICE.class,
    SINGLEECUJOB.class
})
public abstract class DIAGCOMM {

    // With field access, each propOrder entry must match a mapped field name exactly, so renaming
    // a field without updating propOrder makes JAXB context creation fail. Elements are written in
    // propOrder sequence, not in field declaration order. required=true only shapes the schema, so
    // without a schema set on the unmarshaller a missing SHORT-NAME leaves this field null.
    @XmlElement(name = "SHORT-NAME", required = true)
    protected String shortname;
    // Every child element below is optional. Its field stays null when the element is absent, and
    // a null field is left out on marshal.
    @XmlElement(name = "LONG-NAME")
    protected LONGNAME longname;
    @XmlElement(name = "DESC")
    protected DESCRIPTION desc;
    @XmlElement(name = "ADMIN-DATA")
    protected ADMINDATA admindata;
    @XmlElement(name = "SDGS")
    protected SDGS sdgs;
    @XmlElement(name = "FUNCT-CLASS-REFS")
    protected FUNCTCLASSREFS functclassrefs;
    @XmlElement(name = "AUDIENCE")
    protected AUDIENCE audience;
    @XmlElement(name = "PROTOCOL-SNREFS")
    protected PROTOCOLSNREFS protocolsnrefs;
    @XmlElement(name = "RELATED-DIAG-COMM-REFS")
    protected RELATEDDIAGCOMMREFS relateddiagcommrefs;
    @XmlElement(name = "PRE-CONDITION-STATE-REFS")
    protected PRECONDITIONSTATEREFS preconditionstaterefs;
    @XmlElement(name = "STATE-TRANSITION-REFS")
    protected STATETRANSITIONREFS statetransitionrefs;
    // This is the key that ID references in the same document resolve against, so at most one
    // field per class may carry XmlID. The adapter trims the ends and folds inner whitespace runs
    // to one space, so " DC  01 " is stored as "DC 01", and references must use the collapsed
    // form.
    @XmlAttribute(name = "ID", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    // OID has no adapter, so its whitespace is kept as read.
    @XmlAttribute(name = "OID")
    protected String oid;
    @XmlAttribute(name = "SEMANTIC")
    protected String semantic;
    @XmlAttribute(name = "DIAGNOSTIC-CLASS")
    protected DIAGCLASSTYPE diagnosticclass;
    // Boolean wrappers let an absent attribute stay null, separate from an explicit false. The
    // is-methods below turn null into each flag's default.
    @XmlAttribute(name = "IS-MANDATORY")
    protected Boolean ismandatory;
    @XmlAttribute(name = "IS-EXECUTABLE")
    protected Boolean isexecutable;
    @XmlAttribute(name = "IS-FINAL")
    protected Boolean isfinal;

    /**
     * Gets the value of the shortname property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSHORTNAME() {
        // Can return null despite the required flag, for the reason noted on the field.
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
     * Gets the value of the functclassrefs property.
     * 
     * @return
     *     possible object is
     *     {@link FUNCTCLASSREFS }
     *     
     */
    public FUNCTCLASSREFS getFUNCTCLASSREFS() {
        return functclassrefs;
    }

    /**
     * Sets the value of the functclassrefs property.
     * 
     * @param value
     *     allowed object is
     *     {@link FUNCTCLASSREFS }
     *     
     */
    public void setFUNCTCLASSREFS(FUNCTCLASSREFS value) {
        this.functclassrefs = value;
    }

    /**
     * Gets the value of the audience property.
     * 
     * @return
     *     possible object is
     *     {@link AUDIENCE }
     *     
     */
    public AUDIENCE getAUDIENCE() {
        return audience;
    }

    /**
     * Sets the value of the audience property.
     * 
     * @param value
     *     allowed object is
     *     {@link AUDIENCE }
     *     
     */
    public void setAUDIENCE(AUDIENCE value) {
        this.audience = value;
    }

    /**
     * Gets the value of the protocolsnrefs property.
     * 
     * @return
     *     possible object is
     *     {@link PROTOCOLSNREFS }
     *     
     */
    public PROTOCOLSNREFS getPROTOCOLSNREFS() {
        return protocolsnrefs;
    }

    /**
     * Sets the value of the protocolsnrefs property.
     * 
     * @param value
     *     allowed object is
     *     {@link PROTOCOLSNREFS }
     *     
     */
    public void setPROTOCOLSNREFS(PROTOCOLSNREFS value) {
        this.protocolsnrefs = value;
    }

    /**
     * Gets the value of the relateddiagcommrefs property.
     * 
     * @return
     *     possible object is
     *     {@link RELATEDDIAGCOMMREFS }
     *     
     */
    public RELATEDDIAGCOMMREFS getRELATEDDIAGCOMMREFS() {
        return relateddiagcommrefs;
    }

    /**
     * Sets the value of the relateddiagcommrefs property.
     * 
     * @param value
     *     allowed object is
     *     {@link RELATEDDIAGCOMMREFS }
     *     
     */
    public void setRELATEDDIAGCOMMREFS(RELATEDDIAGCOMMREFS value) {
        this.relateddiagcommrefs = value;
    }

    /**
     * Gets the value of the preconditionstaterefs property.
     * 
     * @return
     *     possible object is
     *     {@link PRECONDITIONSTATEREFS }
     *     
     */
    public PRECONDITIONSTATEREFS getPRECONDITIONSTATEREFS() {
        return preconditionstaterefs;
    }

    /**
     * Sets the value of the preconditionstaterefs property.
     * 
     * @param value
     *     allowed object is
     *     {@link PRECONDITIONSTATEREFS }
     *     
     */
    public void setPRECONDITIONSTATEREFS(PRECONDITIONSTATEREFS value) {
        this.preconditionstaterefs = value;
    }

    /**
     * Gets the value of the statetransitionrefs property.
     * 
     * @return
     *     possible object is
     *     {@link STATETRANSITIONREFS }
     *     
     */
    public STATETRANSITIONREFS getSTATETRANSITIONREFS() {
        return statetransitionrefs;
    }

    /**
     * Sets the value of the statetransitionrefs property.
     * 
     * @param value
     *     allowed object is
     *     {@link STATETRANSITIONREFS }
     *     
     */
    public void setSTATETRANSITIONREFS(STATETRANSITIONREFS value) {
        this.statetransitionrefs = value;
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
        // Stores the string as given. Whitespace collapsing happens only when the ID is read from
        // or written to XML.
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

    /**
     * Gets the value of the semantic property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSEMANTIC() {
        return semantic;
    }

    /**
     * Sets the value of the semantic property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSEMANTIC(String value) {
        this.semantic = value;
    }

    /**
     * Gets the value of the diagnosticclass property.
     * 
     * @return
     *     possible object is
     *     {@link DIAGCLASSTYPE }
     *     
     */
    public DIAGCLASSTYPE getDIAGNOSTICCLASS() {
        return diagnosticclass;
    }

    /**
     * Sets the value of the diagnosticclass property.
     * 
     * @param value
     *     allowed object is
     *     {@link DIAGCLASSTYPE }
     *     
     */
    public void setDIAGNOSTICCLASS(DIAGCLASSTYPE value) {
        this.diagnosticclass = value;
    }

    /**
     * Gets the value of the ismandatory property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isISMANDATORY() {
        // An absent IS-MANDATORY reads as false.
        if (ismandatory == null) {
            return false;
        } else {
            return ismandatory;
        }
    }

    /**
     * Sets the value of the ismandatory property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setISMANDATORY(Boolean value) {
        // Passing null restores the default of false and omits the attribute on marshal.
        this.ismandatory = value;
    }

    /**
     * Gets the value of the isexecutable property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isISEXECUTABLE() {
        // An absent IS-EXECUTABLE reads as true, unlike the other two flags. Here null and false
        // give different results.
        if (isexecutable == null) {
            return true;
        } else {
            return isexecutable;
        }
    }

    /**
     * Sets the value of the isexecutable property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setISEXECUTABLE(Boolean value) {
        // Passing null makes isISEXECUTABLE() return true again and omits the attribute on
        // marshal.
        this.isexecutable = value;
    }

    /**
     * Gets the value of the isfinal property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isISFINAL() {
        // An absent IS-FINAL reads as false.
        if (isfinal == null) {
            return false;
        } else {
            return isfinal;
        }
    }

    /**
     * Sets the value of the isfinal property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setISFINAL(Boolean value) {
        // Passing null restores the default of false and omits the attribute on marshal.
        this.isfinal = value;
    }

}
