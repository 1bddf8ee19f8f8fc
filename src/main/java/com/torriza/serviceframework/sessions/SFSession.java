/*
 * Holds a workspace as a property map plus one element tree taken from the main panel. store
 * writes the map and then the element with XMLEncoder, and load reads them back in that same
 * order, so the two must stay in step. Faults while writing or reading inside either object are
 * logged and skipped instead of ending the call.
 */
package com.torriza.serviceframework.sessions;

import java.awt.Container;
import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A saved workspace: named properties, such as the window size, and the element of the main
 * panel. It is stored as XML by java.beans.XMLEncoder: first the properties, then the element.
 */
public class SFSession {
	private static final Logger logger = Logger.getLogger(SFSession.class);

	private static final String NAME = "name";

	/** Parts that cannot be written or read are left out, and the session goes on without them. */
	private static final ExceptionListener warn = new ExceptionListener() {
		public void exceptionThrown(Exception e) {
			logger.warn("Session part skipped.", e);
		}
	};

	private Map<String, Object> properties = new HashMap<String, Object>();

	private Element<Container> element;

	/**
	 * @return the property, or def when the session has none of that name
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String name, T def) {
		Object value = properties.get(name);
		// A stored null counts as missing. The cast is unchecked, so a wrong T shows up as a
		// ClassCastException where the caller uses the value.
		return value == null ? def : (T) value;
	}

	/**
	 * @param value a value that XMLEncoder can write, such as a String or an Integer
	 */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public String getName() {
		// The name is kept among the properties under one fixed key, so it is saved and loaded
		// with them.
		return getProperty(NAME, null);
	}

	public void setName(String name) {
		setProperty(NAME, name);
	}

	/**
	 * Takes the element of the main panel; a panel that cannot be saved leaves the session empty.
	 */
	@SuppressWarnings("unchecked")
	public void parse(Container mainPanel) {
		element = mainPanel instanceof Element.Provider ? ((Element.Provider<Container>) mainPanel).getElement() : null;
	}

	public Element<Container> getElement() {
		return element;
	}

	public void store(OutputStream out) {
		XMLEncoder encoder = new XMLEncoder(out);
		encoder.setExceptionListener(warn);
		encoder.writeObject(properties);
		encoder.writeObject(element);
		// Closing finishes the XML and also closes the stream.
		encoder.close();
	}

	/**
	 * Reads a stored session and closes the stream.
	 * 
	 * @throws IllegalArgumentException if the stream holds no session
	 */
	@SuppressWarnings("unchecked")
	public void load(InputStream in) {
		XMLDecoder decoder = new XMLDecoder(in, null, warn);
		try {
			properties = (Map<String, Object>) decoder.readObject();
			element = (Element<Container>) decoder.readObject();
		}
		catch (ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Not a session.", e);
		}
		finally {
			decoder.close();
		}
	}
}
