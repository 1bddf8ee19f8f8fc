package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX ALL-VALUE marker: an ENV-DATA that applies to every DTC.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ALL-VALUE")
public class ALLVALUE {
}
