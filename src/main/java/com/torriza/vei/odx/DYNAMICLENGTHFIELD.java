package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DYNAMIC-LENGTH-FIELD complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DYNAMIC-LENGTH-FIELD">
 *   &lt;complexContent>
 *     &lt;extension base="{}FIELD">
 *       &lt;sequence>
 *         &lt;element name="OFFSET" type="{http://www.w3.org/2001/XMLSchema}unsignedInt"/>
 *         &lt;element ref="{}DETERMINENUMBER-OF-ITEMS"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DYNAMIC-LENGTH-FIELD", propOrder = {
    "offset",
    "determinenumberofitems"
})
public class DYNAMICLENGTHFIELD
    extends FIELD
{

    // A primitive long holds the whole unsignedInt range 0 to 4294967295, which an int cannot. If
    // the OFFSET element is missing, the field keeps the default 0.
    @XmlElement(name = "OFFSET")
    @XmlSchemaType(name = "unsignedInt")
    protected long offset;
    // Required by the schema, but not checked on unmarshal without a schema, so it may still be
    // null.
    @XmlElement(name = "DETERMINENUMBER-OF-ITEMS", required = true)
    protected DETERMINENUMBEROFITEMS determinenumberofitems;

    /**
     * Gets the value of the offset property.
     * 
     */
    public long getOFFSET() {
        return offset;
    }

    /**
     * Sets the value of the offset property.
     * 
     */
    public void setOFFSET(long value) {
        // No range check here. A negative value, or one above 4294967295, is marshalled as given
        // and falls outside the schema type.
        this.offset = value;
    }

    /**
     * Gets the value of the determinenumberofitems property.
     * 
     * @return
     *     possible object is
     *     {@link DETERMINENUMBEROFITEMS }
     *     
     */
    public DETERMINENUMBEROFITEMS getDETERMINENUMBEROFITEMS() {
        return determinenumberofitems;
    }

    /**
     * Sets the value of the determinenumberofitems property.
     * 
     * @param value
     *     allowed object is
     *     {@link DETERMINENUMBEROFITEMS }
     *     
     */
    public void setDETERMINENUMBEROFITEMS(DETERMINENUMBEROFITEMS value) {
        this.determinenumberofitems = value;
    }

}
