package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX DTC-VALUES: its DTC-VALUE items of an ENV-DATA, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DTC-VALUES")
public class DTCVALUES extends ANYGROUP {
}
