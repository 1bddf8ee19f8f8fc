package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX PARAMS: its PARAM items of a structure, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PARAMS")
public class PARAMS extends ANYGROUP {
}
