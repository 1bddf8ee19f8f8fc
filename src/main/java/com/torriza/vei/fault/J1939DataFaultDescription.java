/*
 * One description of a fault, with optional address and FMI filters that fits checks against a
 * module's values.
 */
package com.torriza.vei.fault;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * {@code <description address="0" fmi="3">text</description>}; address and fmi are optional and
 * a missing one fits any.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class J1939DataFaultDescription
    {
    @XmlAttribute
    private Integer address;
    @XmlAttribute
    private Integer fmi;
    @XmlValue
    private String message;

    public Integer getAddress()
        {
        return address;
        }

    public Integer getFmi()
        {
        return fmi;
        }

    public String getMessage()
        {
        return message;
        }

    boolean fits(int address, int fmi)
        {
        // Comparing the Integer field with an int unboxes it, so the values compare as numbers.
        // For example, address 0 with no fmi fits address 0 with any FMI.
        return (this.address == null || this.address == address) && (this.fmi == null || this.fmi == fmi);
        }
    }
