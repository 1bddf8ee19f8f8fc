/*
 * Binds the four XML spellings of a flash data coding to enum constants; the hyphenated values
 * need XmlEnumValue, while BINARY binds by its own name.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX SELECTION of a DATAFORMAT: how flash data is coded.
 */
@XmlType(name = "DATAFORMAT-SELECTION")
@XmlEnum
public enum DATAFORMATSELECTION {
	@XmlEnumValue("INTEL-HEX")
	INTEL_HEX,
	@XmlEnumValue("MOTOROLA-S")
	MOTOROLA_S,
	BINARY,
	@XmlEnumValue("USER-DEFINED")
	USER_DEFINED;
}
