package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX LIBRARYS: its LIBRARY items, kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LIBRARYS")
public class LIBRARYS extends ANYGROUP {
}
