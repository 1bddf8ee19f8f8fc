package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX DYN-DEFINED-SPEC: its DYN-ID-DEF-MODE-INFOS of an ECU variant, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DYN-DEFINED-SPEC")
public class DYNDEFINEDSPEC extends ANYGROUP {
}
