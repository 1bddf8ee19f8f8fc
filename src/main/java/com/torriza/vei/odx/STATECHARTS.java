package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX STATE-CHARTS: its STATE-CHART items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "STATE-CHARTS")
public class STATECHARTS extends ANYGROUP {
}
