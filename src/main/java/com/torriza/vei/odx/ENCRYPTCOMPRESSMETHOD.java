package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for ENCRYPT-COMPRESS-METHOD complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ENCRYPT-COMPRESS-METHOD">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="TYPE" use="required" type="{}ENCRYPT-COMPRESS-METHOD-TYPE" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ENCRYPT-COMPRESS-METHOD", propOrder = {
    "value"
})
public class ENCRYPTCOMPRESSMETHOD {

    // @XmlValue binds the element's text content. A class with an @XmlValue field may carry only
    // attributes besides it, never @XmlElement fields. An empty element reads as an empty string.
    @XmlValue
    protected String value;
    // Required by the schema but not checked on unmarshal without one, so this may be null.
    // Otherwise it holds one of the two ENCRYPTCOMPRESSMETHODTYPE constants.
    @XmlAttribute(name = "TYPE", required = true)
    protected ENCRYPTCOMPRESSMETHODTYPE type;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link ENCRYPTCOMPRESSMETHODTYPE }
     *     
     */
    public ENCRYPTCOMPRESSMETHODTYPE getTYPE() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link ENCRYPTCOMPRESSMETHODTYPE }
     *     
     */
    public void setTYPE(ENCRYPTCOMPRESSMETHODTYPE value) {
        this.type = value;
    }

}
