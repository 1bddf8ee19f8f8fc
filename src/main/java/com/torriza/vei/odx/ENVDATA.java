package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ENV-DATA complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ENV-DATA">
 *   &lt;complexContent>
 *     &lt;extension base="{}BASIC-STRUCTURE">
 *       &lt;sequence>
 *         &lt;element ref="{}ALL-VALUE" minOccurs="0"/>
 *         &lt;element ref="{}DTC-VALUES" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ENV-DATA", propOrder = {
    "allvalue",
    "dtcvalues"
})
public class ENVDATA
    extends BASICSTRUCTURE
{

    // Both elements are optional and are written after the inherited BASIC-STRUCTURE content,
    // ALL-VALUE first. Null means absent.
    @XmlElement(name = "ALL-VALUE")
    protected ALLVALUE allvalue;
    @XmlElement(name = "DTC-VALUES")
    protected DTCVALUES dtcvalues;

    /**
     * Gets the value of the allvalue property.
     * 
     * @return
     *     possible object is
     *     {@link ALLVALUE }
     *     
     */
    public ALLVALUE getALLVALUE() {
        return allvalue;
    }

    /**
     * Sets the value of the allvalue property.
     * 
     * @param value
     *     allowed object is
     *     {@link ALLVALUE }
     *     
     */
    public void setALLVALUE(ALLVALUE value) {
        this.allvalue = value;
    }

    /**
     * Gets the value of the dtcvalues property.
     * 
     * @return
     *     possible object is
     *     {@link DTCVALUES }
     *     
     */
    public DTCVALUES getDTCVALUES() {
        return dtcvalues;
    }

    /**
     * Sets the value of the dtcvalues property.
     * 
     * @param value
     *     allowed object is
     *     {@link DTCVALUES }
     *     
     */
    public void setDTCVALUES(DTCVALUES value) {
        // Stores the reference it is given. Passing null removes DTC-VALUES from marshalled
        // output.
        this.dtcvalues = value;
    }

}
