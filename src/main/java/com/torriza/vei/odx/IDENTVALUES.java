package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX IDENT-VALUES: its IDENT-VALUE items of an expected ident, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IDENT-VALUES")
public class IDENTVALUES extends ANYGROUP {
}
