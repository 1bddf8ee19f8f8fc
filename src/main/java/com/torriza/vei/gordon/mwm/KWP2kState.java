/*
 * Serializable record that NP600Flasher.readState fills with LIDs and writeState sends back; its
 * fields are public and set directly.
 */
package com.torriza.vei.gordon.mwm;

import java.io.Serializable;
import java.util.List;

/**
 * The adjustable state of a KWP2000 module saved over a flash: its LIDs and the calibration they
 * were read under.
 */
public class KWP2kState implements Serializable {

	private static final long serialVersionUID = 6408250613787409172L;

	public List<MWMParameter> parameters;
	public String calibration;

	public KWP2kState() {
	}
}
