/*
 * Abstract JAXB base for communication-parameter elements. It holds the shared SHORT-NAME,
 * LONG-NAME and DESC children and the identifying and classification attributes. @XmlSeeAlso
 * registers COMPARAM and COMPLEXCOMPARAM, so a JAXB context built from this class also knows those
 * subclasses. The fields are plain references, so each may be null until it is set or
 * unmarshalled.
 */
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BASE-COMPARAM", propOrder = {
        "shortname",
        "longname",
        "desc"
})
@XmlSeeAlso({
        COMPARAM.class,
        COMPLEXCOMPARAM.class
})
public abstract class BASECOMPARAM {

    @XmlElement(name = "SHORT-NAME", required = true)
    protected String shortname;
    @XmlElement(name = "LONG-NAME")
    protected LONGNAME longname;
    @XmlElement(name = "DESC")
    protected DESCRIPTION desc;
    // @XmlID makes this value the key that @XmlIDREF fields resolve against;
    // CollapsedStringAdapter strips surrounding whitespace and collapses inner runs before it is
    // stored.
    @XmlAttribute(name = "ID", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    @XmlAttribute(name = "OID")
    protected String oid;
    @XmlAttribute(name = "PARAM-CLASS", required = true)
    protected String paramclass;
    // CPTYPE and CPUSAGE are bound to enum types, so their attribute text must match one of those
    // enums' XML values.
    @XmlAttribute(name = "CPTYPE", required = true)
    protected STANDARDISATIONLEVEL cptype;
    // Typed as xs:unsignedInt, whose range up to 4294967295 exceeds int, so a Long holds it; it is
    // null when the attribute is absent.
    @XmlAttribute(name = "DISPLAY-LEVEL")
    @XmlSchemaType(name = "unsignedInt")
    protected Long displaylevel;
    @XmlAttribute(name = "CPUSAGE", required = true)
    protected USAGE cpusage;

    public String getSHORTNAME() {
        return shortname;
    }

    public void setSHORTNAME(String value) {
        this.shortname = value;
    }

    public LONGNAME getLONGNAME() {
        return longname;
    }

    public void setLONGNAME(LONGNAME value) {
        this.longname = value;
    }

    public DESCRIPTION getDESC() {
        return desc;
    }

    public void setDESC(DESCRIPTION value) {
        this.desc = value;
    }

    public String getID() {
        return id;
    }

    public void setID(String value) {
        this.id = value;
    }

    public String getOID() {
        return oid;
    }

    public void setOID(String value) {
        this.oid = value;
    }

    public String getPARAMCLASS() {
        return paramclass;
    }

    public void setPARAMCLASS(String value) {
        this.paramclass = value;
    }

    public STANDARDISATIONLEVEL getCPTYPE() {
        return cptype;
    }

    public void setCPTYPE(STANDARDISATIONLEVEL value) {
        this.cptype = value;
    }

    public Long getDISPLAYLEVEL() {
        return displaylevel;
    }

    public void setDISPLAYLEVEL(Long value) {
        this.displaylevel = value;
    }

    public USAGE getCPUSAGE() {
        return cpusage;
    }

    public void setCPUSAGE(USAGE value) {
        this.cpusage = value;
    }
}
