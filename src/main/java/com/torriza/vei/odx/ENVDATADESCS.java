package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX ENV-DATA-DESCS: its ENV-DATA-DESC items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ENV-DATA-DESCS")
public class ENVDATADESCS extends ANYGROUP {
}
