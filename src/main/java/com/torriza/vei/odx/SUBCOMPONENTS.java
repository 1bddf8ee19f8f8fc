package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX SUB-COMPONENTS: its SUB-COMPONENT items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SUB-COMPONENTS")
public class SUBCOMPONENTS extends ANYGROUP {
}
