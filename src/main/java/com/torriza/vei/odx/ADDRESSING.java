package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB enum for the ADDRESSING type that maps each constant to its XML text; the combined value is
 * written with a hyphen, unlike its constant name.
 */
@XmlType(name = "ADDRESSING")
@XmlEnum
public enum ADDRESSING {

    FUNCTIONAL("FUNCTIONAL"),
    PHYSICAL("PHYSICAL"),
    @XmlEnumValue("FUNCTIONAL-OR-PHYSICAL")
    FUNCTIONAL_OR_PHYSICAL("FUNCTIONAL-OR-PHYSICAL");
    private final String value;

    ADDRESSING(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches on the XML text, not on the constant name, and throws IllegalArgumentException for
     * anything else, including null or "FUNCTIONAL_OR_PHYSICAL".
     */
    public static ADDRESSING fromValue(String v) {
        for (ADDRESSING c: ADDRESSING.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
