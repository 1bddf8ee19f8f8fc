package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX MUXS: its MUX items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MUXS")
public class MUXS extends ANYGROUP {
}
