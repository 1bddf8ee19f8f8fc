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
 * <p>Java class for DIAG-LAYER complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DIAG-LAYER", propOrder = {
    "shortname",
    "longname",
    "desc",
    "admindata",
    "companydatas",
    "functclasss",
    "diagdatadictionaryspec",
    "diagcomms",
    "requests",
    "posresponses",
    "negresponses",
    "globalnegresponses",
    "importrefs",
    "statecharts",
    "additionalaudiences",
    "subcomponents",
    "librarys",
    "sdgs"
})
@XmlSeeAlso({
    // Listing the two subclasses pulls them into any JAXB context built from DIAGLAYER. DIAGLAYER
    // is abstract, so without them no DIAG-LAYER content could be unmarshalled into an object.
    ECUSHAREDDATA.class,
    HIERARCHYELEMENT.class
})
public abstract class DIAGLAYER {

    // required=true only shapes the schema, so without a schema set on the unmarshaller a missing
    // SHORT-NAME leaves this field null. Each propOrder entry must match a field name exactly, and
    // elements are written in propOrder sequence.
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
    @XmlElement(name = "COMPANY-DATAS")
    protected COMPANYDATAS companydatas;
    @XmlElement(name = "FUNCT-CLASSS")
    protected FUNCTCLASSS functclasss;
    // This is a single nested object rather than a group of entries. It is null when the layer
    // carries no data dictionary.
    @XmlElement(name = "DIAG-DATA-DICTIONARY-SPEC")
    protected DIAGDATADICTIONARYSPEC diagdatadictionaryspec;
    @XmlElement(name = "DIAG-COMMS")
    protected DIAGCOMMS diagcomms;
    @XmlElement(name = "REQUESTS")
    protected REQUESTS requests;
    @XmlElement(name = "POS-RESPONSES")
    protected POSRESPONSES posresponses;
    @XmlElement(name = "NEG-RESPONSES")
    protected NEGRESPONSES negresponses;
    @XmlElement(name = "GLOBAL-NEG-RESPONSES")
    protected GLOBALNEGRESPONSES globalnegresponses;
    @XmlElement(name = "IMPORT-REFS")
    protected IMPORTREFS importrefs;
    @XmlElement(name = "STATE-CHARTS")
    protected STATECHARTS statecharts;
    @XmlElement(name = "ADDITIONAL-AUDIENCES")
    protected ADDITIONALAUDIENCES additionalaudiences;
    @XmlElement(name = "SUB-COMPONENTS")
    protected SUBCOMPONENTS subcomponents;
    @XmlElement(name = "LIBRARYS")
    protected LIBRARYS librarys;
    @XmlElement(name = "SDGS")
    protected SDGS sdgs;
    // This is the key that ID references in the same document resolve against, so at most one
    // field per class may carry XmlID. The adapter trims the ends and folds inner whitespace runs
    // to one space, so " BV  01 " is stored as "BV 01", and references must use the collapsed
    // form.
    @XmlAttribute(name = "ID", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    // OID has no adapter, so its whitespace is kept as read.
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
     * Gets the value of the companydatas property.
     * 
     * @return
     *     possible object is
     *     {@link COMPANYDATAS }
     *     
     */
    public COMPANYDATAS getCOMPANYDATAS() {
        return companydatas;
    }

    /**
     * Sets the value of the companydatas property.
     * 
     * @param value
     *     allowed object is
     *     {@link COMPANYDATAS }
     *     
     */
    public void setCOMPANYDATAS(COMPANYDATAS value) {
        this.companydatas = value;
    }

    /**
     * Gets the value of the functclasss property.
     * 
     * @return
     *     possible object is
     *     {@link FUNCTCLASSS }
     *     
     */
    public FUNCTCLASSS getFUNCTCLASSS() {
        return functclasss;
    }

    /**
     * Sets the value of the functclasss property.
     * 
     * @param value
     *     allowed object is
     *     {@link FUNCTCLASSS }
     *     
     */
    public void setFUNCTCLASSS(FUNCTCLASSS value) {
        this.functclasss = value;
    }

    /**
     * Gets the value of the diagdatadictionaryspec property.
     * 
     * @return
     *     possible object is
     *     {@link DIAGDATADICTIONARYSPEC }
     *     
     */
    public DIAGDATADICTIONARYSPEC getDIAGDATADICTIONARYSPEC() {
        return diagdatadictionaryspec;
    }

    /**
     * Sets the value of the diagdatadictionaryspec property.
     * 
     * @param value
     *     allowed object is
     *     {@link DIAGDATADICTIONARYSPEC }
     *     
     */
    public void setDIAGDATADICTIONARYSPEC(DIAGDATADICTIONARYSPEC value) {
        this.diagdatadictionaryspec = value;
    }

    /**
     * Gets the value of the diagcomms property.
     * 
     * @return
     *     possible object is
     *     {@link DIAGCOMMS }
     *     
     */
    public DIAGCOMMS getDIAGCOMMS() {
        return diagcomms;
    }

    /**
     * Sets the value of the diagcomms property.
     * 
     * @param value
     *     allowed object is
     *     {@link DIAGCOMMS }
     *     
     */
    public void setDIAGCOMMS(DIAGCOMMS value) {
        this.diagcomms = value;
    }

    /**
     * Gets the value of the requests property.
     * 
     * @return
     *     possible object is
     *     {@link REQUESTS }
     *     
     */
    public REQUESTS getREQUESTS() {
        return requests;
    }

    /**
     * Sets the value of the requests property.
     * 
     * @param value
     *     allowed object is
     *     {@link REQUESTS }
     *     
     */
    public void setREQUESTS(REQUESTS value) {
        this.requests = value;
    }

    /**
     * Gets the value of the posresponses property.
     * 
     * @return
     *     possible object is
     *     {@link POSRESPONSES }
     *     
     */
    public POSRESPONSES getPOSRESPONSES() {
        return posresponses;
    }

    /**
     * Sets the value of the posresponses property.
     * 
     * @param value
     *     allowed object is
     *     {@link POSRESPONSES }
     *     
     */
    public void setPOSRESPONSES(POSRESPONSES value) {
        this.posresponses = value;
    }

    /**
     * Gets the value of the negresponses property.
     * 
     * @return
     *     possible object is
     *     {@link NEGRESPONSES }
     *     
     */
    public NEGRESPONSES getNEGRESPONSES() {
        return negresponses;
    }

    /**
     * Sets the value of the negresponses property.
     * 
     * @param value
     *     allowed object is
     *     {@link NEGRESPONSES }
     *     
     */
    public void setNEGRESPONSES(NEGRESPONSES value) {
        this.negresponses = value;
    }

    /**
     * Gets the value of the globalnegresponses property.
     * 
     * @return
     *     possible object is
     *     {@link GLOBALNEGRESPONSES }
     *     
     */
    public GLOBALNEGRESPONSES getGLOBALNEGRESPONSES() {
        return globalnegresponses;
    }

    /**
     * Sets the value of the globalnegresponses property.
     * 
     * @param value
     *     allowed object is
     *     {@link GLOBALNEGRESPONSES }
     *     
     */
    public void setGLOBALNEGRESPONSES(GLOBALNEGRESPONSES value) {
        this.globalnegresponses = value;
    }

    /**
     * Gets the value of the importrefs property.
     * 
     * @return
     *     possible object is
     *     {@link IMPORTREFS }
     *     
     */
    public IMPORTREFS getIMPORTREFS() {
        return importrefs;
    }

    /**
     * Sets the value of the importrefs property.
     * 
     * @param value
     *     allowed object is
     *     {@link IMPORTREFS }
     *     
     */
    public void setIMPORTREFS(IMPORTREFS value) {
        this.importrefs = value;
    }

    /**
     * Gets the value of the statecharts property.
     * 
     * @return
     *     possible object is
     *     {@link STATECHARTS }
     *     
     */
    public STATECHARTS getSTATECHARTS() {
        return statecharts;
    }

    /**
     * Sets the value of the statecharts property.
     * 
     * @param value
     *     allowed object is
     *     {@link STATECHARTS }
     *     
     */
    public void setSTATECHARTS(STATECHARTS value) {
        this.statecharts = value;
    }

    /**
     * Gets the value of the additionalaudiences property.
     * 
     * @return
     *     possible object is
     *     {@link ADDITIONALAUDIENCES }
     *     
     */
    public ADDITIONALAUDIENCES getADDITIONALAUDIENCES() {
        return additionalaudiences;
    }

    /**
     * Sets the value of the additionalaudiences property.
     * 
     * @param value
     *     allowed object is
     *     {@link ADDITIONALAUDIENCES }
     *     
     */
    public void setADDITIONALAUDIENCES(ADDITIONALAUDIENCES value) {
        this.additionalaudiences = value;
    }

    /**
     * Gets the value of the subcomponents property.
     * 
     * @return
     *     possible object is
     *     {@link SUBCOMPONENTS }
     *     
     */
    public SUBCOMPONENTS getSUBCOMPONENTS() {
        return subcomponents;
    }

    /**
     * Sets the value of the subcomponents property.
     * 
     * @param value
     *     allowed object is
     *     {@link SUBCOMPONENTS }
     *     
     */
    public void setSUBCOMPONENTS(SUBCOMPONENTS value) {
        this.subcomponents = value;
    }

    /**
     * Gets the value of the librarys property.
     * 
     * @return
     *     possible object is
     *     {@link LIBRARYS }
     *     
     */
    public LIBRARYS getLIBRARYS() {
        return librarys;
    }

    /**
     * Sets the value of the librarys property.
     * 
     * @param value
     *     allowed object is
     *     {@link LIBRARYS }
     *     
     */
    public void setLIBRARYS(LIBRARYS value) {
        this.librarys = value;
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

}
