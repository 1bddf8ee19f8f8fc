package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The common part of the ODX function nodes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BASE-FUNCTION-NODE", propOrder = {"shortname", "longname", "desc"})
@XmlSeeAlso({FUNCTIONNODEGROUP.class})
public abstract class BASEFUNCTIONNODE extends NAMEDELEMENT {
}
