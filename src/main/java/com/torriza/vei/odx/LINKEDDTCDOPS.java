package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX LINKED-DTC-DOPS: its LINKED-DTC-DOP items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LINKED-DTC-DOPS")
public class LINKEDDTCDOPS extends ANYGROUP {
}
