package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX REQUESTS: its REQUEST items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "REQUESTS")
public class REQUESTS extends ANYGROUP {
}
