package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX SDGS: its special data groups (SDG items), kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SDGS")
public class SDGS extends ANYGROUP {
}
