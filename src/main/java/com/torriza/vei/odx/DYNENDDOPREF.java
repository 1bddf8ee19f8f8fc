package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DYN-END-DOP-REF complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DYN-END-DOP-REF">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="TERMINATION-VALUE" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ID-REF" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="DOCREF" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="DOCTYPE" type="{}DOCTYPE" />
 *       &lt;attribute name="REVISION" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DYN-END-DOP-REF", propOrder = {
    "terminationvalue"
})
public class DYNENDDOPREF {

    // Raw text with no conversion. An empty element yields an empty string; a missing one leaves
    // null even though the element is marked required.
    @XmlElement(name = "TERMINATION-VALUE", required = true)
    protected String terminationvalue;
    // A plain String, not an @XmlIDREF. JAXB neither resolves it to an object nor checks that an
    // element with this ID exists.
    @XmlAttribute(name = "ID-REF", required = true)
    protected String idref;
    // DOCREF, DOCTYPE and REVISION are optional. They stay null when absent, and null attributes
    // are not written on marshal.
    @XmlAttribute(name = "DOCREF")
    protected String docref;
    // Mapped to the DOCTYPE type rather than a string, so only text matching one of its constants
    // binds to a value.
    @XmlAttribute(name = "DOCTYPE")
    protected DOCTYPE doctype;
    @XmlAttribute(name = "REVISION")
    protected String revision;

    /**
     * Gets the value of the terminationvalue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTERMINATIONVALUE() {
        return terminationvalue;
    }

    /**
     * Sets the value of the terminationvalue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTERMINATIONVALUE(String value) {
        this.terminationvalue = value;
    }

    /**
     * Gets the value of the idref property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIDREF() {
        // May be null for a document that omits ID-REF, since the required flag is not enforced on
        // unmarshal without a schema.
        return idref;
    }

    /**
     * Sets the value of the idref property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIDREF(String value) {
        this.idref = value;
    }

    /**
     * Gets the value of the docref property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDOCREF() {
        return docref;
    }

    /**
     * Sets the value of the docref property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDOCREF(String value) {
        this.docref = value;
    }

    /**
     * Gets the value of the doctype property.
     * 
     * @return
     *     possible object is
     *     {@link DOCTYPE }
     *     
     */
    public DOCTYPE getDOCTYPE() {
        return doctype;
    }

    /**
     * Sets the value of the doctype property.
     * 
     * @param value
     *     allowed object is
     *     {@link DOCTYPE }
     *     
     */
    public void setDOCTYPE(DOCTYPE value) {
        this.doctype = value;
    }

    /**
     * Gets the value of the revision property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getREVISION() {
        return revision;
    }

    /**
     * Sets the value of the revision property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setREVISION(String value) {
        this.revision = value;
    }

}
