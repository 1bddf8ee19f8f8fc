package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX DIAG-VARIABLES: its DIAG-VARIABLE and DIAG-VARIABLE-REF items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DIAG-VARIABLES")
public class DIAGVARIABLES extends ANYGROUP {
}
