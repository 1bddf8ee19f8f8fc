package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX COMPANY-DOC-INFOS: its COMPANY-DOC-INFO items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMPANY-DOC-INFOS")
public class COMPANYDOCINFOS extends ANYGROUP {
}
