package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX RELATED-DIAG-COMM-REFS: its RELATED-DIAG-COMM-REF items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RELATED-DIAG-COMM-REFS")
public class RELATEDDIAGCOMMREFS extends ANYGROUP {
}
