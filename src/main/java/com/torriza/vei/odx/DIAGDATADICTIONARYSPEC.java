package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DIAG-DATA-DICTIONARY-SPEC complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DIAG-DATA-DICTIONARY-SPEC", propOrder = {
    "admindata",
    "dtcdops",
    "envdatadescs",
    "dataobjectprops",
    "structures",
    "staticfields",
    "dynamiclengthfields",
    "dynamicendmarkerfields",
    "endofpdufields",
    "muxs",
    "envdatas",
    "unitspec",
    "tables",
    "sdgs"
})
public class DIAGDATADICTIONARYSPEC {

    // Every child here is optional. Each field is null when its element is absent and is left out
    // on marshal when null, so every getter result needs a null check. With field access, each
    // propOrder entry must match a field name exactly, or JAXB context creation fails.
    @XmlElement(name = "ADMIN-DATA")
    protected ADMINDATA admindata;
    @XmlElement(name = "DTC-DOPS")
    protected DTCDOPS dtcdops;
    @XmlElement(name = "ENV-DATA-DESCS")
    protected ENVDATADESCS envdatadescs;
    // No group is created on demand. A caller must set a new object before filling a group that
    // was absent in the input.
    @XmlElement(name = "DATA-OBJECT-PROPS")
    protected DATAOBJECTPROPS dataobjectprops;
    @XmlElement(name = "STRUCTURES")
    protected STRUCTURES structures;
    @XmlElement(name = "STATIC-FIELDS")
    protected STATICFIELDS staticfields;
    @XmlElement(name = "DYNAMIC-LENGTH-FIELDS")
    protected DYNAMICLENGTHFIELDS dynamiclengthfields;
    @XmlElement(name = "DYNAMIC-ENDMARKER-FIELDS")
    protected DYNAMICENDMARKERFIELDS dynamicendmarkerfields;
    @XmlElement(name = "END-OF-PDU-FIELDS")
    protected ENDOFPDUFIELDS endofpdufields;
    @XmlElement(name = "MUXS")
    protected MUXS muxs;
    @XmlElement(name = "ENV-DATAS")
    protected ENVDATAS envdatas;
    @XmlElement(name = "UNIT-SPEC")
    protected UNITSPEC unitspec;
    @XmlElement(name = "TABLES")
    protected TABLES tables;
    // SDGS comes last in propOrder while ADMIN-DATA comes first. Moving either entry changes the
    // element order of marshalled output.
    @XmlElement(name = "SDGS")
    protected SDGS sdgs;

    /**
     * Gets the value of the admindata property.
     * 
     * @return
     *     possible object is
     *     {@link ADMINDATA }
     *     
     */
    public ADMINDATA getADMINDATA() {
        // Returns null when ADMIN-DATA was absent.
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
        // Setters keep the given object, not a copy, so later changes made through the caller's
        // reference show up here. Passing null removes the element from marshalled output.
        this.admindata = value;
    }

    /**
     * Gets the value of the dtcdops property.
     * 
     * @return
     *     possible object is
     *     {@link DTCDOPS }
     *     
     */
    public DTCDOPS getDTCDOPS() {
        return dtcdops;
    }

    /**
     * Sets the value of the dtcdops property.
     * 
     * @param value
     *     allowed object is
     *     {@link DTCDOPS }
     *     
     */
    public void setDTCDOPS(DTCDOPS value) {
        this.dtcdops = value;
    }

    /**
     * Gets the value of the envdatadescs property.
     * 
     * @return
     *     possible object is
     *     {@link ENVDATADESCS }
     *     
     */
    public ENVDATADESCS getENVDATADESCS() {
        return envdatadescs;
    }

    /**
     * Sets the value of the envdatadescs property.
     * 
     * @param value
     *     allowed object is
     *     {@link ENVDATADESCS }
     *     
     */
    public void setENVDATADESCS(ENVDATADESCS value) {
        this.envdatadescs = value;
    }

    /**
     * Gets the value of the dataobjectprops property.
     * 
     * @return
     *     possible object is
     *     {@link DATAOBJECTPROPS }
     *     
     */
    public DATAOBJECTPROPS getDATAOBJECTPROPS() {
        return dataobjectprops;
    }

    /**
     * Sets the value of the dataobjectprops property.
     * 
     * @param value
     *     allowed object is
     *     {@link DATAOBJECTPROPS }
     *     
     */
    public void setDATAOBJECTPROPS(DATAOBJECTPROPS value) {
        this.dataobjectprops = value;
    }

    /**
     * Gets the value of the structures property.
     * 
     * @return
     *     possible object is
     *     {@link STRUCTURES }
     *     
     */
    public STRUCTURES getSTRUCTURES() {
        return structures;
    }

    /**
     * Sets the value of the structures property.
     * 
     * @param value
     *     allowed object is
     *     {@link STRUCTURES }
     *     
     */
    public void setSTRUCTURES(STRUCTURES value) {
        this.structures = value;
    }

    /**
     * Gets the value of the staticfields property.
     * 
     * @return
     *     possible object is
     *     {@link STATICFIELDS }
     *     
     */
    public STATICFIELDS getSTATICFIELDS() {
        return staticfields;
    }

    /**
     * Sets the value of the staticfields property.
     * 
     * @param value
     *     allowed object is
     *     {@link STATICFIELDS }
     *     
     */
    public void setSTATICFIELDS(STATICFIELDS value) {
        this.staticfields = value;
    }

    /**
     * Gets the value of the dynamiclengthfields property.
     * 
     * @return
     *     possible object is
     *     {@link DYNAMICLENGTHFIELDS }
     *     
     */
    public DYNAMICLENGTHFIELDS getDYNAMICLENGTHFIELDS() {
        return dynamiclengthfields;
    }

    /**
     * Sets the value of the dynamiclengthfields property.
     * 
     * @param value
     *     allowed object is
     *     {@link DYNAMICLENGTHFIELDS }
     *     
     */
    public void setDYNAMICLENGTHFIELDS(DYNAMICLENGTHFIELDS value) {
        this.dynamiclengthfields = value;
    }

    /**
     * Gets the value of the dynamicendmarkerfields property.
     * 
     * @return
     *     possible object is
     *     {@link DYNAMICENDMARKERFIELDS }
     *     
     */
    public DYNAMICENDMARKERFIELDS getDYNAMICENDMARKERFIELDS() {
        return dynamicendmarkerfields;
    }

    /**
     * Sets the value of the dynamicendmarkerfields property.
     * 
     * @param value
     *     allowed object is
     *     {@link DYNAMICENDMARKERFIELDS }
     *     
     */
    public void setDYNAMICENDMARKERFIELDS(DYNAMICENDMARKERFIELDS value) {
        this.dynamicendmarkerfields = value;
    }

    /**
     * Gets the value of the endofpdufields property.
     * 
     * @return
     *     possible object is
     *     {@link ENDOFPDUFIELDS }
     *     
     */
    public ENDOFPDUFIELDS getENDOFPDUFIELDS() {
        return endofpdufields;
    }

    /**
     * Sets the value of the endofpdufields property.
     * 
     * @param value
     *     allowed object is
     *     {@link ENDOFPDUFIELDS }
     *     
     */
    public void setENDOFPDUFIELDS(ENDOFPDUFIELDS value) {
        this.endofpdufields = value;
    }

    /**
     * Gets the value of the muxs property.
     * 
     * @return
     *     possible object is
     *     {@link MUXS }
     *     
     */
    public MUXS getMUXS() {
        return muxs;
    }

    /**
     * Sets the value of the muxs property.
     * 
     * @param value
     *     allowed object is
     *     {@link MUXS }
     *     
     */
    public void setMUXS(MUXS value) {
        this.muxs = value;
    }

    /**
     * Gets the value of the envdatas property.
     * 
     * @return
     *     possible object is
     *     {@link ENVDATAS }
     *     
     */
    public ENVDATAS getENVDATAS() {
        return envdatas;
    }

    /**
     * Sets the value of the envdatas property.
     * 
     * @param value
     *     allowed object is
     *     {@link ENVDATAS }
     *     
     */
    public void setENVDATAS(ENVDATAS value) {
        this.envdatas = value;
    }

    /**
     * Gets the value of the unitspec property.
     * 
     * @return
     *     possible object is
     *     {@link UNITSPEC }
     *     
     */
    public UNITSPEC getUNITSPEC() {
        return unitspec;
    }

    /**
     * Sets the value of the unitspec property.
     * 
     * @param value
     *     allowed object is
     *     {@link UNITSPEC }
     *     
     */
    public void setUNITSPEC(UNITSPEC value) {
        this.unitspec = value;
    }

    /**
     * Gets the value of the tables property.
     * 
     * @return
     *     possible object is
     *     {@link TABLES }
     *     
     */
    public TABLES getTABLES() {
        return tables;
    }

    /**
     * Sets the value of the tables property.
     * 
     * @param value
     *     allowed object is
     *     {@link TABLES }
     *     
     */
    public void setTABLES(TABLES value) {
        this.tables = value;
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

}
