package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for DIAG-COMM-DATA-CONNECTOR complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DIAG-COMM-DATA-CONNECTOR", propOrder = {
    "uncompressedsize",
    "sourcestartaddress",
    "readdiagcommconnector",
    "writediagcommconnector"
})
public class DIAGCOMMDATACONNECTOR {

    // This is a primitive long, so an absent UNCOMPRESSED-SIZE leaves 0, which cannot be told
    // apart from an explicit 0. long is needed because unsignedInt reaches 4294967295, beyond
    // int's maximum of 2147483647.
    @XmlElement(name = "UNCOMPRESSED-SIZE")
    @XmlSchemaType(name = "unsignedInt")
    protected long uncompressedsize;
    // Read and written as hex text, two characters per byte, so "0A10" becomes the two bytes 0x0A
    // and 0x10. The field is null when the element is absent, even though the element is marked
    // required.
    @XmlElement(name = "SOURCE-START-ADDRESS", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] sourcestartaddress;
    @XmlElement(name = "READ-DIAG-COMMCONNECTOR")
    protected READDIAGCOMMCONNECTOR readdiagcommconnector;
    @XmlElement(name = "WRITE-DIAG-COMMCONNECTOR")
    protected WRITEDIAGCOMMCONNECTOR writediagcommconnector;

    /**
     * Gets the value of the uncompressedsize property.
     * 
     */
    public long getUNCOMPRESSEDSIZE() {
        return uncompressedsize;
    }

    /**
     * Sets the value of the uncompressedsize property.
     * 
     */
    public void setUNCOMPRESSEDSIZE(long value) {
        this.uncompressedsize = value;
    }

    /**
     * Gets the value of the sourcestartaddress property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getSOURCESTARTADDRESS() {
        // Returns the stored array itself, so changes made by the caller alter this object.
        return sourcestartaddress;
    }

    /**
     * Sets the value of the sourcestartaddress property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setSOURCESTARTADDRESS(byte[] value) {
        // Keeps the caller's array without copying, so later changes to it show up here.
        this.sourcestartaddress = value;
    }

    /**
     * Gets the value of the readdiagcommconnector property.
     * 
     * @return
     *     possible object is
     *     {@link READDIAGCOMMCONNECTOR }
     *     
     */
    public READDIAGCOMMCONNECTOR getREADDIAGCOMMCONNECTOR() {
        return readdiagcommconnector;
    }

    /**
     * Sets the value of the readdiagcommconnector property.
     * 
     * @param value
     *     allowed object is
     *     {@link READDIAGCOMMCONNECTOR }
     *     
     */
    public void setREADDIAGCOMMCONNECTOR(READDIAGCOMMCONNECTOR value) {
        this.readdiagcommconnector = value;
    }

    /**
     * Gets the value of the writediagcommconnector property.
     * 
     * @return
     *     possible object is
     *     {@link WRITEDIAGCOMMCONNECTOR }
     *     
     */
    public WRITEDIAGCOMMCONNECTOR getWRITEDIAGCOMMCONNECTOR() {
        return writediagcommconnector;
    }

    /**
     * Sets the value of the writediagcommconnector property.
     * 
     * @param value
     *     allowed object is
     *     {@link WRITEDIAGCOMMCONNECTOR }
     *     
     */
    public void setWRITEDIAGCOMMCONNECTOR(WRITEDIAGCOMMCONNECTOR value) {
        this.writediagcommconnector = value;
    }

}
