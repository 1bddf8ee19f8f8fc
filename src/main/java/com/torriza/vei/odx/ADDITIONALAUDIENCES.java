package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX ADDITIONAL-AUDIENCES: its ADDITIONAL-AUDIENCE items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ADDITIONAL-AUDIENCES")
public class ADDITIONALAUDIENCES extends ANYGROUP {
}
