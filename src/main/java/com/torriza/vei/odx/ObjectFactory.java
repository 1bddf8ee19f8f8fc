/*
 * Registry that JAXB reads when a context is built from this package. It names the root and the
 * three category classes, and the other classes are reached through their fields.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The JAXB registry of the ODX model: makes the root and the categories.
 */
@XmlRegistry
public class ObjectFactory {

	public ODX createODX() {
		return new ODX();
	}

	public DIAGLAYERCONTAINER createDIAGLAYERCONTAINER() {
		return new DIAGLAYERCONTAINER();
	}

	public ECUCONFIG createECUCONFIG() {
		return new ECUCONFIG();
	}

	public FLASH createFLASH() {
		return new FLASH();
	}
}
