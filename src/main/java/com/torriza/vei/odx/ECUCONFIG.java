package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ECU-CONFIG complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ECU-CONFIG">
 *   &lt;complexContent>
 *     &lt;extension base="{}ODXCATEGORY">
 *       &lt;sequence>
 *         &lt;element ref="{}CONFIG-DATAS"/>
 *         &lt;element ref="{}ADDITIONAL-AUDIENCES" minOccurs="0"/>
 *         &lt;element ref="{}CONFIG-DATADICTIONARY-SPEC" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECU-CONFIG", propOrder = {
    "configdatas",
    "additionalaudiences",
    "configdatadictionaryspec"
})
public class ECUCONFIG
    extends ODXCATEGORY
{

    // Inherited ODXCATEGORY elements are marshalled before these three, in propOrder order.
    // CONFIG-DATAS is required, but without schema validation a document lacking it unmarshals
    // with this field null.
    @XmlElement(name = "CONFIG-DATAS", required = true)
    protected CONFIGDATAS configdatas;
    // ADDITIONAL-AUDIENCES and CONFIG-DATADICTIONARY-SPEC are optional. Null means absent, and
    // nothing is written for them.
    @XmlElement(name = "ADDITIONAL-AUDIENCES")
    protected ADDITIONALAUDIENCES additionalaudiences;
    @XmlElement(name = "CONFIG-DATADICTIONARY-SPEC")
    protected CONFIGDATADICTIONARYSPEC configdatadictionaryspec;

    /**
     * Gets the value of the configdatas property.
     * 
     * @return
     *     possible object is
     *     {@link CONFIGDATAS }
     *     
     */
    public CONFIGDATAS getCONFIGDATAS() {
        return configdatas;
    }

    /**
     * Sets the value of the configdatas property.
     * 
     * @param value
     *     allowed object is
     *     {@link CONFIGDATAS }
     *     
     */
    public void setCONFIGDATAS(CONFIGDATAS value) {
        // Stores the reference it is given with no copy, so later changes to that object show
        // through this one.
        this.configdatas = value;
    }

    /**
     * Gets the value of the additionalaudiences property.
     * 
     * @return
     *     possible object is
     *     {@link ADDITIONALAUDIENCES }
     *     
     */
    public ADDITIONALAUDIENCES getADDITIONALAUDIENCES() {
        return additionalaudiences;
    }

    /**
     * Sets the value of the additionalaudiences property.
     * 
     * @param value
     *     allowed object is
     *     {@link ADDITIONALAUDIENCES }
     *     
     */
    public void setADDITIONALAUDIENCES(ADDITIONALAUDIENCES value) {
        this.additionalaudiences = value;
    }

    /**
     * Gets the value of the configdatadictionaryspec property.
     * 
     * @return
     *     possible object is
     *     {@link CONFIGDATADICTIONARYSPEC }
     *     
     */
    public CONFIGDATADICTIONARYSPEC getCONFIGDATADICTIONARYSPEC() {
        return configdatadictionaryspec;
    }

    /**
     * Sets the value of the configdatadictionaryspec property.
     * 
     * @param value
     *     allowed object is
     *     {@link CONFIGDATADICTIONARYSPEC }
     *     
     */
    public void setCONFIGDATADICTIONARYSPEC(CONFIGDATADICTIONARYSPEC value) {
        this.configdatadictionaryspec = value;
    }

}
