/*
 * Binds the document type names used in links to constants; FLASH, CONTAINER and LAYER bind by
 * their own names, the hyphenated ones through XmlEnumValue.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The ODX document type a link points into.
 */
@XmlType(name = "DOCTYPE")
@XmlEnum
public enum DOCTYPE {
	FLASH,
	CONTAINER,
	LAYER,
	@XmlEnumValue("MULTIPLE-ECU-JOB-SPEC")
	MULTIPLE_ECU_JOB_SPEC,
	@XmlEnumValue("COMPARAM-SPEC")
	COMPARAM_SPEC,
	@XmlEnumValue("VEHICLE-INFO-SPEC")
	VEHICLE_INFO_SPEC,
	@XmlEnumValue("ECU-CONFIG")
	ECU_CONFIG,
	@XmlEnumValue("FUNCTION-DICTIONARY-SPEC")
	FUNCTION_DICTIONARY_SPEC,
	@XmlEnumValue("COMPARAM-SUBSET")
	COMPARAM_SUBSET;
}
