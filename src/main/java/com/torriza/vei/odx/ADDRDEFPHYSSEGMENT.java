/*
 * JAXB binding for the ADDRDEF-PHYS-SEGMENT element, extending PHYSSEGMENT with a required
 * END-ADDRESS held as a byte array.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ADDRDEF-PHYS-SEGMENT", propOrder = { "endaddress" })
public class ADDRDEFPHYSSEGMENT extends PHYSSEGMENT {

    // Stored as the bytes decoded from hex text, so an address written as "00FF" becomes the two
    // bytes 0x00, 0xFF.
    @XmlElement(name = "END-ADDRESS", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] endaddress;

    public byte[] getENDADDRESS() {
        return endaddress;
    }

    public void setENDADDRESS(byte[] value) {
        this.endaddress = value;
    }
}
