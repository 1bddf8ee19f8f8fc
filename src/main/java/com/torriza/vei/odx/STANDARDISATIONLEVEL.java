/*
 * Maps the four STANDARDISATION-LEVEL strings to constants; the names with hyphens need
 * @XmlEnumValue. A string not listed here is read as null.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX CPTYPE of a communication parameter.
 */
@XmlType(name = "STANDARDISATION-LEVEL")
@XmlEnum
public enum STANDARDISATIONLEVEL {
	STANDARD,
	@XmlEnumValue("OEM-SPECIFIC")
	OEM_SPECIFIC,
	OPTIONAL,
	@XmlEnumValue("OEM-OPTIONAL")
	OEM_OPTIONAL;
}
