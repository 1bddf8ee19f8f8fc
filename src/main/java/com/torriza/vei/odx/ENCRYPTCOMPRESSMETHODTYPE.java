package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ENCRYPT-COMPRESS-METHOD-TYPE.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ENCRYPT-COMPRESS-METHOD-TYPE">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="A_UINT32"/>
 *     &lt;enumeration value="A_BYTEFIELD"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "ENCRYPT-COMPRESS-METHOD-TYPE")
@XmlEnum
public enum ENCRYPTCOMPRESSMETHODTYPE {

    @XmlEnumValue("A_UINT32")
    A_UINT_32("A_UINT32"),
    A_BYTEFIELD("A_BYTEFIELD");
    private final String value;

    ENCRYPTCOMPRESSMETHODTYPE(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the XML literal. "A_UINT32" gives A_UINT_32, while
     * "A_UINT_32", "a_uint32" or null throw IllegalArgumentException carrying that input.
     */
    public static ENCRYPTCOMPRESSMETHODTYPE fromValue(String v) {
        for (ENCRYPTCOMPRESSMETHODTYPE c: ENCRYPTCOMPRESSMETHODTYPE.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
