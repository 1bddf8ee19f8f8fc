package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX VARIABLE-GROUPS: its VARIABLE-GROUP items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VARIABLE-GROUPS")
public class VARIABLEGROUPS extends ANYGROUP {
}
