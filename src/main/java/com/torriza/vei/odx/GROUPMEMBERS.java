package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX GROUP-MEMBERS: its GROUP-MEMBER items of an ECU group, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GROUP-MEMBERS")
public class GROUPMEMBERS extends ANYGROUP {
}
