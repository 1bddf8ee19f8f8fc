/*
 * Shared part of the physical memory segments, which @XmlSeeAlso makes known to the context. It
 * holds the inherited names, then FILLBYTE, BLOCK-SIZE and START-ADDRESS in that order; the two
 * hex elements become byte arrays through HexBinaryAdapter. Subclass elements are written after
 * START-ADDRESS.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The common part of the ODX physical memory segments.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PHYS-SEGMENT", propOrder = {"shortname", "longname", "desc", "fillbyte", "blocksize",
		"startaddress"})
@XmlSeeAlso({ADDRDEFPHYSSEGMENT.class, SIZEDEFPHYSSEGMENT.class})
public abstract class PHYSSEGMENT extends NAMEDELEMENT {
	// The hex text becomes bytes, so "FF" gives one byte 0xFF; type = String.class tells JAXB the
	// XML side is text. Text of odd length cannot be parsed. Null when absent.
	@XmlElement(name = "FILLBYTE", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] fillbyte;
	// Boxed: a missing BLOCK-SIZE stays null.
	@XmlElement(name = "BLOCK-SIZE")
	protected Long blocksize;
	// Read from hex in the same way as FILLBYTE, so "00010000" gives the four bytes 00 01 00 00,
	// most significant byte first as written.
	@XmlElement(name = "START-ADDRESS", required = true, type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] startaddress;

	// Returns the stored array itself, not a copy, so changing its bytes changes the segment; the
	// same holds for getSTARTADDRESS.
	public byte[] getFILLBYTE() {
		return fillbyte;
	}

	public void setFILLBYTE(byte[] value) {
		this.fillbyte = value;
	}

	public Long getBLOCKSIZE() {
		return blocksize;
	}

	public void setBLOCKSIZE(Long value) {
		this.blocksize = value;
	}

	public byte[] getSTARTADDRESS() {
		return startaddress;
	}

	public void setSTARTADDRESS(byte[] value) {
		this.startaddress = value;
	}
}
