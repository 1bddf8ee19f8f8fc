package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX CONFIG-DATAS: its CONFIG-DATA items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CONFIG-DATAS")
public class CONFIGDATAS extends ANYGROUP {
}
