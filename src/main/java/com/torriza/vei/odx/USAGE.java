/*
 * Maps the USAGE strings to constants: ECU-SOFTWARE and ECU-COMM through @XmlEnumValue, and
 * APPLICATION and TESTER by their own names.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX CPUSAGE of a communication parameter.
 */
@XmlType(name = "USAGE")
@XmlEnum
public enum USAGE {
	@XmlEnumValue("ECU-SOFTWARE")
	ECU_SOFTWARE,
	@XmlEnumValue("ECU-COMM")
	ECU_COMM,
	APPLICATION,
	TESTER;
}
