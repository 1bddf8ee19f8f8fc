package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DIAG-LAYER-CONTAINER complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DIAG-LAYER-CONTAINER", propOrder = {
    "protocols",
    "functionalgroups",
    "ecushareddatas",
    "basevariants",
    "ecuvariants"
})
public class DIAGLAYERCONTAINER
    extends ODXCATEGORY
{

    // ODXCATEGORY's own elements are written before these five, because JAXB places superclass
    // properties first. The propOrder above lists only the fields declared here. Each group is
    // null when its element is absent and is left out on marshal when null.
    @XmlElement(name = "PROTOCOLS")
    protected PROTOCOLS protocols;
    @XmlElement(name = "FUNCTIONAL-GROUPS")
    protected FUNCTIONALGROUPS functionalgroups;
    @XmlElement(name = "ECU-SHARED-DATAS")
    protected ECUSHAREDDATAS ecushareddatas;
    @XmlElement(name = "BASE-VARIANTS")
    protected BASEVARIANTS basevariants;
    @XmlElement(name = "ECU-VARIANTS")
    protected ECUVARIANTS ecuvariants;

    /**
     * Gets the value of the protocols property.
     * 
     * @return
     *     possible object is
     *     {@link PROTOCOLS }
     *     
     */
    public PROTOCOLS getPROTOCOLS() {
        // Returns null when PROTOCOLS was absent, so callers must check before use.
        return protocols;
    }

    /**
     * Sets the value of the protocols property.
     * 
     * @param value
     *     allowed object is
     *     {@link PROTOCOLS }
     *     
     */
    public void setPROTOCOLS(PROTOCOLS value) {
        // Keeps the given object, not a copy. Passing null removes the element from marshalled
        // output.
        this.protocols = value;
    }

    /**
     * Gets the value of the functionalgroups property.
     * 
     * @return
     *     possible object is
     *     {@link FUNCTIONALGROUPS }
     *     
     */
    public FUNCTIONALGROUPS getFUNCTIONALGROUPS() {
        return functionalgroups;
    }

    /**
     * Sets the value of the functionalgroups property.
     * 
     * @param value
     *     allowed object is
     *     {@link FUNCTIONALGROUPS }
     *     
     */
    public void setFUNCTIONALGROUPS(FUNCTIONALGROUPS value) {
        this.functionalgroups = value;
    }

    /**
     * Gets the value of the ecushareddatas property.
     * 
     * @return
     *     possible object is
     *     {@link ECUSHAREDDATAS }
     *     
     */
    public ECUSHAREDDATAS getECUSHAREDDATAS() {
        return ecushareddatas;
    }

    /**
     * Sets the value of the ecushareddatas property.
     * 
     * @param value
     *     allowed object is
     *     {@link ECUSHAREDDATAS }
     *     
     */
    public void setECUSHAREDDATAS(ECUSHAREDDATAS value) {
        this.ecushareddatas = value;
    }

    /**
     * Gets the value of the basevariants property.
     * 
     * @return
     *     possible object is
     *     {@link BASEVARIANTS }
     *     
     */
    public BASEVARIANTS getBASEVARIANTS() {
        return basevariants;
    }

    /**
     * Sets the value of the basevariants property.
     * 
     * @param value
     *     allowed object is
     *     {@link BASEVARIANTS }
     *     
     */
    public void setBASEVARIANTS(BASEVARIANTS value) {
        this.basevariants = value;
    }

    /**
     * Gets the value of the ecuvariants property.
     * 
     * @return
     *     possible object is
     *     {@link ECUVARIANTS }
     *     
     */
    public ECUVARIANTS getECUVARIANTS() {
        return ecuvariants;
    }

    /**
     * Sets the value of the ecuvariants property.
     * 
     * @param value
     *     allowed object is
     *     {@link ECUVARIANTS }
     *     
     */
    public void setECUVARIANTS(ECUVARIANTS value) {
        this.ecuvariants = value;
    }

}
