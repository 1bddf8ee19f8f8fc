package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX STRUCTURES: its STRUCTURE items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "STRUCTURES")
public class STRUCTURES extends ANYGROUP {
}
