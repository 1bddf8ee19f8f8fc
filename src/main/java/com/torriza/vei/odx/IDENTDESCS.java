package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX IDENT-DESCS: its IDENT-DESC items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IDENT-DESCS")
public class IDENTDESCS extends ANYGROUP {
}
