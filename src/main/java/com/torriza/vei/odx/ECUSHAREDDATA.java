package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ECU-SHARED-DATA complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ECU-SHARED-DATA">
 *   &lt;complexContent>
 *     &lt;extension base="{}DIAGLAYER">
 *       &lt;sequence>
 *         &lt;element ref="{}DIAG-VARIABLES" minOccurs="0"/>
 *         &lt;element ref="{}VARIABLE-GROUPS" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECU-SHARED-DATA", propOrder = {
    "diagvariables",
    "variablegroups"
})
public class ECUSHAREDDATA
    extends DIAGLAYER
{

    // Both elements are optional and come after the content inherited from DIAGLAYER, in propOrder
    // order. Null means absent, and nothing is written for them on marshal.
    @XmlElement(name = "DIAG-VARIABLES")
    protected DIAGVARIABLES diagvariables;
    @XmlElement(name = "VARIABLE-GROUPS")
    protected VARIABLEGROUPS variablegroups;

    /**
     * Gets the value of the diagvariables property.
     * 
     * @return
     *     possible object is
     *     {@link DIAGVARIABLES }
     *     
     */
    public DIAGVARIABLES getDIAGVARIABLES() {
        return diagvariables;
    }

    /**
     * Sets the value of the diagvariables property.
     * 
     * @param value
     *     allowed object is
     *     {@link DIAGVARIABLES }
     *     
     */
    public void setDIAGVARIABLES(DIAGVARIABLES value) {
        // Stores the given reference with no copy. Passing null drops DIAG-VARIABLES from the
        // output.
        this.diagvariables = value;
    }

    /**
     * Gets the value of the variablegroups property.
     * 
     * @return
     *     possible object is
     *     {@link VARIABLEGROUPS }
     *     
     */
    public VARIABLEGROUPS getVARIABLEGROUPS() {
        return variablegroups;
    }

    /**
     * Sets the value of the variablegroups property.
     * 
     * @param value
     *     allowed object is
     *     {@link VARIABLEGROUPS }
     *     
     */
    public void setVARIABLEGROUPS(VARIABLEGROUPS value) {
        this.variablegroups = value;
    }

}
