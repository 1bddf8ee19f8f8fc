package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The common part of the ODX structured data object props.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMPLEX-DOP")
@XmlSeeAlso({BASICSTRUCTURE.class, FIELD.class})
public abstract class COMPLEXDOP extends DOPBASE {
}
