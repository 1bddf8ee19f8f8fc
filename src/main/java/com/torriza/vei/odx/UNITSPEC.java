package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX UNIT-SPEC: its UNIT-GROUPS, UNITS and PHYSICAL-DIMENSIONS, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UNIT-SPEC")
public class UNITSPEC extends ANYGROUP {
}
