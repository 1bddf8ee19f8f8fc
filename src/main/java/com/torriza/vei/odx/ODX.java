/*
 * Root binding of an ODX document: unmarshalling an ODX element yields this class, which holds the
 * MODEL-VERSION attribute and a single category child. The category decides which of the three
 * concrete classes fills the field.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root of an ODX file: its MODEL-VERSION and one category.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"odxcategory"})
@XmlRootElement(name = "ODX")
public class ODX {
	// On read the child's element name picks the class, so FLASH becomes FLASH and ECU-CONFIG
	// becomes ECUCONFIG. On write the value's runtime class picks the element name the same way.
	@XmlElements({
		@XmlElement(name = "DIAG-LAYER-CONTAINER",
		type = DIAGLAYERCONTAINER.class),
		@XmlElement(name = "ECU-CONFIG",
		type = ECUCONFIG.class),
		@XmlElement(name = "FLASH", type = FLASH.class)
	})
	protected ODXCATEGORY odxcategory;
	// Kept as a string; no version is checked here.
	@XmlAttribute(name = "MODEL-VERSION", required = true)
	protected String modelversion;

	public ODXCATEGORY getODXCATEGORY() {
		return odxcategory;
	}

	public void setODXCATEGORY(ODXCATEGORY value) {
		this.odxcategory = value;
	}

	public String getMODELVERSION() {
		return modelversion;
	}

	public void setMODELVERSION(String value) {
		this.modelversion = value;
	}
}
