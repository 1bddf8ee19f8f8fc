package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX ECU-VARIANT-PATTERNS: its ECU-VARIANT-PATTERN items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECU-VARIANT-PATTERNS")
public class ECUVARIANTPATTERNS extends ANYGROUP {
}
