package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DTC-DOP complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DTC-DOP">
 *   &lt;complexContent>
 *     &lt;extension base="{}DOP-BASE">
 *       &lt;sequence>
 *         &lt;element ref="{}DIAG-CODED-TYPE"/>
 *         &lt;element ref="{}PHYSICAL-TYPE"/>
 *         &lt;element ref="{}COMPU-METHOD"/>
 *         &lt;element ref="{}DTCS"/>
 *         &lt;element ref="{}LINKED-DTC-DOPS" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="IS-VISIBLE" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DTC-DOP", propOrder = {
    "diagcodedtype",
    "physicaltype",
    "compumethod",
    "dtcs",
    "linkeddtcdops"
})
public class DTCDOP
    extends DOPBASE
{

    // These four elements are required by the schema. JAXB does not check that on unmarshal unless
    // a schema is set, so a document missing one still loads and leaves the field null. They are
    // written after the inherited DOP-BASE content, in propOrder order. Renaming a field means
    // renaming its propOrder entry too, or building the JAXB context fails.
    @XmlElement(name = "DIAG-CODED-TYPE", required = true)
    protected DIAGCODEDTYPE diagcodedtype;
    @XmlElement(name = "PHYSICAL-TYPE", required = true)
    protected PHYSICALTYPE physicaltype;
    @XmlElement(name = "COMPU-METHOD", required = true)
    protected COMPUMETHOD compumethod;
    @XmlElement(name = "DTCS", required = true)
    protected DTCS dtcs;
    // Optional. It stays null when the document has no LINKED-DTC-DOPS element, and nothing is
    // written for it on marshal.
    @XmlElement(name = "LINKED-DTC-DOPS")
    protected LINKEDDTCDOPS linkeddtcdops;
    // Boxed so that an absent attribute stays null instead of becoming false. A null attribute is
    // left out when marshalling.
    @XmlAttribute(name = "IS-VISIBLE")
    protected Boolean isvisible;

    /**
     * Gets the value of the diagcodedtype property.
     * 
     * @return
     *     possible object is
     *     {@link DIAGCODEDTYPE }
     *     
     */
    public DIAGCODEDTYPE getDIAGCODEDTYPE() {
        return diagcodedtype;
    }

    /**
     * Sets the value of the diagcodedtype property.
     * 
     * @param value
     *     allowed object is
     *     {@link DIAGCODEDTYPE }
     *     
     */
    public void setDIAGCODEDTYPE(DIAGCODEDTYPE value) {
        this.diagcodedtype = value;
    }

    /**
     * Gets the value of the physicaltype property.
     * 
     * @return
     *     possible object is
     *     {@link PHYSICALTYPE }
     *     
     */
    public PHYSICALTYPE getPHYSICALTYPE() {
        return physicaltype;
    }

    /**
     * Sets the value of the physicaltype property.
     * 
     * @param value
     *     allowed object is
     *     {@link PHYSICALTYPE }
     *     
     */
    public void setPHYSICALTYPE(PHYSICALTYPE value) {
        this.physicaltype = value;
    }

    /**
     * Gets the value of the compumethod property.
     * 
     * @return
     *     possible object is
     *     {@link COMPUMETHOD }
     *     
     */
    public COMPUMETHOD getCOMPUMETHOD() {
        return compumethod;
    }

    /**
     * Sets the value of the compumethod property.
     * 
     * @param value
     *     allowed object is
     *     {@link COMPUMETHOD }
     *     
     */
    public void setCOMPUMETHOD(COMPUMETHOD value) {
        this.compumethod = value;
    }

    /**
     * Gets the value of the dtcs property.
     * 
     * @return
     *     possible object is
     *     {@link DTCS }
     *     
     */
    public DTCS getDTCS() {
        return dtcs;
    }

    /**
     * Sets the value of the dtcs property.
     * 
     * @param value
     *     allowed object is
     *     {@link DTCS }
     *     
     */
    public void setDTCS(DTCS value) {
        this.dtcs = value;
    }

    /**
     * Gets the value of the linkeddtcdops property.
     * 
     * @return
     *     possible object is
     *     {@link LINKEDDTCDOPS }
     *     
     */
    public LINKEDDTCDOPS getLINKEDDTCDOPS() {
        return linkeddtcdops;
    }

    /**
     * Sets the value of the linkeddtcdops property.
     * 
     * @param value
     *     allowed object is
     *     {@link LINKEDDTCDOPS }
     *     
     */
    public void setLINKEDDTCDOPS(LINKEDDTCDOPS value) {
        this.linkeddtcdops = value;
    }

    /**
     * Gets the value of the isvisible property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isISVISIBLE() {
        // An absent IS-VISIBLE reads as false, so this getter cannot tell a missing attribute from
        // an explicit false.
        if (isvisible == null) {
            return false;
        } else {
            return (isvisible);
        }
    }

    /**
     * Sets the value of the isvisible property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setISVISIBLE(Boolean value) {
        // Passing null drops the attribute from marshalled output, and the getter then reports
        // false.
        this.isvisible = value;
    }

}
