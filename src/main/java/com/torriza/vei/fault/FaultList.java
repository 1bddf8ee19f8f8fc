/*
 * Root object for JAXB to unmarshal faults.xml into. Each fault element becomes a J1939DataFault
 * in document order, and the list is empty rather than null when there are none.
 */
package com.torriza.vei.fault;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of faults.xml: one {@code <fault>} per SPN.
 */
@XmlRootElement(name = "faultList")
@XmlAccessorType(XmlAccessType.FIELD)
public class FaultList
    {
    private List<J1939DataFault> fault = new ArrayList<J1939DataFault>();

    public List<J1939DataFault> getFault()
        {
        return fault;
        }
    }
