package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX DIAGNOSTIC-CLASS of a DIAG-COMM.
 */
@XmlType(name = "DIAG-CLASS-TYPE")
@XmlEnum
public enum DIAGCLASSTYPE {
	STARTCOMM,
	STOPCOMM,
	VARIANTIDENTIFICATION,
	@XmlEnumValue("READ-DYN-DEFS-MESSAGE")
	READ_DYN_DEFINED_MESSAGE,
	@XmlEnumValue("DYN-DEF-MESSAGE")
	DYN_DEF_MESSAGE,
	@XmlEnumValue("CLEAR-DYN-DEF-MESSAGE")
	CLEAR_DYN_DEF_MESSAGE;
}
