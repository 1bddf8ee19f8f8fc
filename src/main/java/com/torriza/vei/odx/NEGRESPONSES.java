package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX NEG-RESPONSES: its NEG-RESPONSE items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NEG-RESPONSES")
public class NEGRESPONSES extends ANYGROUP {
}
