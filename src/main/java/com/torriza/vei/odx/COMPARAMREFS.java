package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX COMPARAM-REFS: its COMPARAM-REF items of a hierarchy element, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMPARAM-REFS")
public class COMPARAMREFS extends ANYGROUP {
}
