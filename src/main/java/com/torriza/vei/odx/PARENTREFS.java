package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX PARENT-REFS: its PARENT-REF items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PARENT-REFS")
public class PARENTREFS extends ANYGROUP {
}
