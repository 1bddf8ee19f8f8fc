/*
 * Adds BIT-LENGTH and an optional hex BIT-MASK to the DIAGCODEDTYPE base, written in that order.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * An ODX coded type of fixed bit length.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "STANDARD-LENGTH-TYPE", propOrder = {"bitlength", "bitmask"})
public class STANDARDLENGTHTYPE extends DIAGCODEDTYPE {
	// Primitive: a missing BIT-LENGTH reads as 0, which cannot be told from an explicit 0.
	@XmlElement(name = "BIT-LENGTH")
	protected long bitlength;
	// Hex text is read into bytes, so "0F" gives one byte 0x0F and "FF00" gives FF 00; null when
	// absent.
	@XmlElement(name = "BIT-MASK", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] bitmask;

	public long getBITLENGTH() {
		return bitlength;
	}

	public void setBITLENGTH(long value) {
		this.bitlength = value;
	}

	public byte[] getBITMASK() {
		return bitmask;
	}

	public void setBITMASK(byte[] value) {
		this.bitmask = value;
	}
}
