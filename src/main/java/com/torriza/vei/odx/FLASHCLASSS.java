package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX FLASH-CLASSS: its FLASH-CLASS items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FLASH-CLASSS")
public class FLASHCLASSS extends ANYGROUP {
}
