/*
 * Holds one SPN's fault texts as JAXB reads them, and picks the description that best fits a
 * module address and FMI.
 */
package com.torriza.vei.fault;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The texts of one SPN in faults.xml: {@code <fault spn="110" name="...">} with
 * {@code <description>} elements for its failure modes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class J1939DataFault
    {
    @XmlAttribute
    private int spn;
    @XmlAttribute
    private String name;
    @XmlElement(name = "description")
    private J1939DataFaultDescription[] descriptions;

    public int getSpn()
        {
        return spn;
        }

    public String getName()
        {
        return name;
        }

    public J1939DataFaultDescription[] getDescriptions()
        {
        // A file with no description element leaves the field null; an empty array is returned
        // instead, so callers can loop without a check.
        return descriptions == null ? new J1939DataFaultDescription[0] : descriptions;
        }

    public void setDescriptions(J1939DataFaultDescription[] descriptions)
        {
        this.descriptions = descriptions;
        }

    /**
     * The description for a module address and FMI. A description without an address or FMI
     * serves any; one that names the FMI wins over one that names the address, and one that
     * names both wins over all.
     *
     * @return the best description, or null when none fits
     */
    public J1939DataFaultDescription getFaultDescription(int address, int fmi)
        {
        J1939DataFaultDescription best = null;
        int bestScore = -1;
        for (J1939DataFaultDescription d : getDescriptions())
            {
            if (!d.fits(address, fmi))
                continue;
            // FMI outweighs address: naming both scores 3, FMI only 2, address only 1, and neither
            // 0. For address 0 and FMI 3, a description with fmi 3 and one with address 0 both
            // fit, scoring 2 and 1, so the FMI one wins.
            int score = (d.getFmi() != null ? 2 : 0) + (d.getAddress() != null ? 1 : 0);
            // The comparison is strictly greater, so on equal scores the first description in file
            // order is kept.
            if (score > bestScore)
                {
                best = d;
                bestScore = score;
                }
            }
        return best;
        }
    }
