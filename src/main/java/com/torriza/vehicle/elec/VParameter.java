/*
 * Holds a detached copy of a parameter: the identity fields are copied from the SParameter once,
 * at construction, and only the value changes afterwards. Listeners are told of value changes. The
 * definition and the listeners are both transient, so a deserialized instance has no definition
 * until setDParameter is called, and its listener set is made again on demand.
 */
package com.torriza.vehicle.elec;

import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.elec.SParameter;
import com.torriza.vei.vehicle.uom.IValueInfo;

import itec.v.elec.DParameter;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A parameter value kept apart from any engine, as templates and engine snapshots keep it: the
 * parameter's id, names and group are stored with the raw value. Its definition, which tells how
 * the value is shown, is not stored; it is set again from an engine once the value is loaded.
 */
public class VParameter implements IGlobal, Serializable {

	private static final long serialVersionUID = 1L;

	private final int id;
	private final String name;
	private final String abbreviation;
	private final String group;
	private final String description;
	private Object value;
	private transient DParameter dParameter;
	private transient Set<IGlobal.Listener> listeners;

	/** The parameter's cached value. */
	public VParameter(SParameter parameter) {
		// Takes the engine's current cached value together with its definition.
		this(new DSParameter(parameter), parameter.getCachedValue());
	}

	public VParameter(DSParameter dParameter, Object value) {
		SParameter p = dParameter.getSParameter();
		this.id = p.getId();
		this.name = p.getName();
		this.abbreviation = p.getAbbreviation();
		this.group = p.getGroup();
		this.description = p.getDescription();
		this.value = value;
		this.dParameter = dParameter;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAbbreviation() {
		return abbreviation;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getGroup() {
		return group;
	}

	@Override
	public Object getValue() {
		return value;
	}

	/** Sets the raw value; the listeners are told when it changed. */
	public void setValue(Object value) {
		// deepEquals compares arrays by content, so setting an equal array again, or null over
		// null, notifies no one.
		if (!Objects.deepEquals(this.value, value)) {
			this.value = value;
			for (IGlobal.Listener l : getListeners()) {
				l.update(this);
			}
		}
	}

	/** @return how the value is shown, or null while the parameter has no definition */
	@Override
	public IValueInfo getValueInfo() {
		return dParameter == null ? null : dParameter.getValueInfo();
	}

	public void setDParameter(DParameter dParameter) {
		this.dParameter = dParameter;
	}

	/**
	 * The set is made lazily because the transient field is null after deserialization. The method
	 * is synchronized so that two threads cannot each make a set and lose listeners. The
	 * copy-on-write set lets a listener add or remove listeners while setValue is notifying.
	 */
	private synchronized Set<IGlobal.Listener> getListeners() {
		if (listeners == null) {
			listeners = new CopyOnWriteArraySet<IGlobal.Listener>();
		}
		return listeners;
	}

	@Override
	public void addChangeListener(IGlobal.Listener listener) {
		getListeners().add(listener);
	}

	@Override
	public void removeChangeListener(IGlobal.Listener listener) {
		getListeners().remove(listener);
	}

	@Override
	public String toString() {
		return name + " (" + id + ")";
	}
}
