package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX COMPANY-DATAS: its COMPANY-DATA items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMPANY-DATAS")
public class COMPANYDATAS extends ANYGROUP {
}
