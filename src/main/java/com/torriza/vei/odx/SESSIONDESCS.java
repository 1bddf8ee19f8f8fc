package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX SESSION-DESCS: its SESSION-DESC items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SESSION-DESCS")
public class SESSIONDESCS extends ANYGROUP {
}
