/*
 * JAXB binding for the ADDRDEF-FILTER element, adding to FILTER a required FILTER-END whose hex
 * text in the XML maps to a byte array.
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
@XmlType(name = "ADDRDEF-FILTER", propOrder = { "filterend" })
public class ADDRDEFFILTER extends FILTER {

    // HexBinaryAdapter converts between hex text and raw bytes, so "0A1F" reads as the two bytes
    // 0x0A, 0x1F.
    @XmlElement(name = "FILTER-END", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] filterend;

    public byte[] getFILTEREND() {
        return filterend;
    }

    public void setFILTEREND(byte[] value) {
        this.filterend = value;
    }
}
