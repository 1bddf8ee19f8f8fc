package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX FUNCT-CLASSS: its FUNCT-CLASS items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FUNCT-CLASSS")
public class FUNCTCLASSS extends ANYGROUP {
}
