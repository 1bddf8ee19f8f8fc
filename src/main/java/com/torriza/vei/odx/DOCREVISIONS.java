package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX DOC-REVISIONS: its DOC-REVISION items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DOC-REVISIONS")
public class DOCREVISIONS extends ANYGROUP {
}
