package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ECU-VARIANT complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ECU-VARIANT">
 *   &lt;complexContent>
 *     &lt;extension base="{}HIERARCHY-ELEMENT">
 *       &lt;sequence>
 *         &lt;element ref="{}DIAG-VARIABLES" minOccurs="0"/>
 *         &lt;element ref="{}VARIABLE-GROUPS" minOccurs="0"/>
 *         &lt;element ref="{}ECU-VARIANT-PATTERNS" minOccurs="0"/>
 *         &lt;element ref="{}DYN-DEFINED-SPEC" minOccurs="0"/>
 *         &lt;element ref="{}PARENT-REFS" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECU-VARIANT", propOrder = {
    "diagvariables",
    "variablegroups",
    "ecuvariantpatterns",
    "dyndefinedspec",
    "parentrefs"
})
public class ECUVARIANT
    extends HIERARCHYELEMENT
{

    // Same element names and types as in ECUSHAREDDATA. This class extends HIERARCHYELEMENT
    // instead, so the fields are declared again here and a change to one class does not carry over
    // to the other.
    @XmlElement(name = "DIAG-VARIABLES")
    protected DIAGVARIABLES diagvariables;
    @XmlElement(name = "VARIABLE-GROUPS")
    protected VARIABLEGROUPS variablegroups;
    // All five elements are optional. Each stays null when absent and is skipped on marshal.
    @XmlElement(name = "ECU-VARIANT-PATTERNS")
    protected ECUVARIANTPATTERNS ecuvariantpatterns;
    @XmlElement(name = "DYN-DEFINED-SPEC")
    protected DYNDEFINEDSPEC dyndefinedspec;
    // Last in propOrder, so PARENT-REFS is written after DYN-DEFINED-SPEC and after all inherited
    // HIERARCHYELEMENT content.
    @XmlElement(name = "PARENT-REFS")
    protected PARENTREFS parentrefs;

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

    /**
     * Gets the value of the ecuvariantpatterns property.
     * 
     * @return
     *     possible object is
     *     {@link ECUVARIANTPATTERNS }
     *     
     */
    public ECUVARIANTPATTERNS getECUVARIANTPATTERNS() {
        return ecuvariantpatterns;
    }

    /**
     * Sets the value of the ecuvariantpatterns property.
     * 
     * @param value
     *     allowed object is
     *     {@link ECUVARIANTPATTERNS }
     *     
     */
    public void setECUVARIANTPATTERNS(ECUVARIANTPATTERNS value) {
        this.ecuvariantpatterns = value;
    }

    /**
     * Gets the value of the dyndefinedspec property.
     * 
     * @return
     *     possible object is
     *     {@link DYNDEFINEDSPEC }
     *     
     */
    public DYNDEFINEDSPEC getDYNDEFINEDSPEC() {
        return dyndefinedspec;
    }

    /**
     * Sets the value of the dyndefinedspec property.
     * 
     * @param value
     *     allowed object is
     *     {@link DYNDEFINEDSPEC }
     *     
     */
    public void setDYNDEFINEDSPEC(DYNDEFINEDSPEC value) {
        this.dyndefinedspec = value;
    }

    /**
     * Gets the value of the parentrefs property.
     * 
     * @return
     *     possible object is
     *     {@link PARENTREFS }
     *     
     */
    public PARENTREFS getPARENTREFS() {
        // Null when the document has no PARENT-REFS. Callers must handle a variant with no parent
        // references.
        return parentrefs;
    }

    /**
     * Sets the value of the parentrefs property.
     * 
     * @param value
     *     allowed object is
     *     {@link PARENTREFS }
     *     
     */
    public void setPARENTREFS(PARENTREFS value) {
        // Stores the reference without copying; null removes PARENT-REFS from the output.
        this.parentrefs = value;
    }

}
