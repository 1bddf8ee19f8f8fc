package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX GLOBAL-NEG-RESPONSES: its GLOBAL-NEG-RESPONSE items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GLOBAL-NEG-RESPONSES")
public class GLOBALNEGRESPONSES extends ANYGROUP {
}
