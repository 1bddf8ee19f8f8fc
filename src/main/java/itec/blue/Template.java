/*
 * Serializable holder of a parameter template: notes, the parameters with their values, the engine
 * types it applies to, and an optional password hash. A template is locked exactly when a password
 * is present.
 */
package itec.blue;

import com.torriza.vehicle.elec.VParameter;

import itec.v.elec.engine.Engines;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A parameter template: values for parameters of the engine types it supports, with notes. A
 * template with a password (the SHA-256 hash of the text the user gave) is locked.
 */
public class Template implements Serializable {

	private static final long serialVersionUID = 1L;

	private String notes;
	/**
	 * getParams hands out this list itself, so callers that change it change the template.
	 */
	private List<VParameter> params = new ArrayList<VParameter>();
	private List<Engines> supportedEngines = new ArrayList<Engines>();
	private BigInteger password;

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public List<VParameter> getParams() {
		return params;
	}

	/** Keeps a copy, so the list given may change afterwards. */
	public void setParams(List<VParameter> params) {
		// A null list throws NullPointerException here.
		this.params = new ArrayList<VParameter>(params);
	}

	public List<Engines> getSupportedEngines() {
		return supportedEngines;
	}

	public void setSupportedEngines(List<Engines> supportedEngines) {
		// Stored as given, unlike setParams, so later changes to the given list show in the
		// template.
		this.supportedEngines = supportedEngines;
	}

	public boolean isLocked() {
		// Only the presence of a hash is checked; its value plays no part.
		return password != null;
	}

	public BigInteger getPassword() {
		return password;
	}

	public void setPassword(BigInteger password) {
		this.password = password;
	}
}
