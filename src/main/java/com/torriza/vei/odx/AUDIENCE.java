/*
 * JAXB binding for the AUDIENCE element, with two optional reference lists as child elements and
 * five optional boolean attributes. An attribute field stays null when its attribute is absent,
 * and its is-getter then reports true. So an AUDIENCE with no attributes counts as open to every
 * audience.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AUDIENCE", propOrder = {
        "enabledaudiencerefs",
        "disabledaudiencerefs"
})
public class AUDIENCE {

    // Both reference lists are optional and stay null when their elements are absent.
    @XmlElement(name = "ENABLED-AUDIENCE-REFS")
    protected ENABLEDAUDIENCEREFS enabledaudiencerefs;
    @XmlElement(name = "DISABLED-AUDIENCE-REFS")
    protected DISABLEDAUDIENCEREFS disabledaudiencerefs;
    // Boxed Boolean, so that an absent attribute (null) can be told apart from an explicit false;
    // each setter accepts null to restore that state.
    @XmlAttribute(name = "IS-SUPPLIER")
    protected Boolean issupplier;
    @XmlAttribute(name = "IS-DEVELOPMENT")
    protected Boolean isdevelopment;
    @XmlAttribute(name = "IS-MANUFACTURING")
    protected Boolean ismanufacturing;
    @XmlAttribute(name = "IS-AFTERSALES")
    protected Boolean isaftersales;
    @XmlAttribute(name = "IS-AFTERMARKET")
    protected Boolean isaftermarket;

    public ENABLEDAUDIENCEREFS getENABLEDAUDIENCEREFS() {
        return enabledaudiencerefs;
    }

    public void setENABLEDAUDIENCEREFS(ENABLEDAUDIENCEREFS value) {
        this.enabledaudiencerefs = value;
    }

    public DISABLEDAUDIENCEREFS getDISABLEDAUDIENCEREFS() {
        return disabledaudiencerefs;
    }

    public void setDISABLEDAUDIENCEREFS(DISABLEDAUDIENCEREFS value) {
        this.disabledaudiencerefs = value;
    }

    // A missing attribute counts as true; only an explicit IS-SUPPLIER="false" returns false, and
    // the other four getters follow the same rule.
    public boolean isISSUPPLIER() {
        if (issupplier == null) {
            return true;
        } else {
            return issupplier;
        }
    }

    // Passing null leaves the attribute out when marshalling, after which the getter reports true
    // again.
    public void setISSUPPLIER(Boolean value) {
        this.issupplier = value;
    }

    public boolean isISDEVELOPMENT() {
        if (isdevelopment == null) {
            return true;
        } else {
            return isdevelopment;
        }
    }

    public void setISDEVELOPMENT(Boolean value) {
        this.isdevelopment = value;
    }

    public boolean isISMANUFACTURING() {
        if (ismanufacturing == null) {
            return true;
        } else {
            return ismanufacturing;
        }
    }

    public void setISMANUFACTURING(Boolean value) {
        this.ismanufacturing = value;
    }

    public boolean isISAFTERSALES() {
        if (isaftersales == null) {
            return true;
        } else {
            return isaftersales;
        }
    }

    public void setISAFTERSALES(Boolean value) {
        this.isaftersales = value;
    }

    public boolean isISAFTERMARKET() {
        if (isaftermarket == null) {
            return true;
        } else {
            return isaftermarket;
        }
    }

    public void setISAFTERMARKET(Boolean value) {
        this.isaftermarket = value;
    }
}
