/*
 * A java.util.prefs node tree that lives only in one flat sorted map, so a whole table's settings
 * can be saved as a single bean property. Every node shares the root's map and stores its values
 * under its path plus the key. Keys, children and removal are all answered by scanning the range
 * of map keys that begin with the node's path.
 */
package com.torriza.serviceframework.sessions;

import itec.swing.SortedTable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Table settings kept in a session: a Preferences tree in memory, which a SortedTable takes as its
 * base preferences. As a bean it has one property, entries: every value of the tree, keyed by the
 * path of its node below this root, a slash and its key (for example "table/column/hidden").
 */
public class SFTableElement extends AbstractPreferences {
	/** The values of the whole tree, shared by all its nodes. */
	private final TreeMap<String, String> entries;

	/** The path of this node below the root, ending in a slash; empty for the root. */
	private final String path;

	public SFTableElement() {
		super(null, "");
		entries = new TreeMap<String, String>();
		path = "";
	}

	/**
	 * Copies the settings of a named table, after the table has stored its current ones.
	 */
	public SFTableElement(SortedTable table) {
		this();
		if (table.getName() != null) {
			// toPrefs runs first so the base preferences hold the table's current settings before
			// they are copied.
			table.toPrefs();
			try {
				copy(table.getBasePreferences().node(table.getName()), node(table.getName()));
			}
			catch (BackingStoreException e) {
				throw new IllegalStateException("Failed to read the settings of " + table.getName(), e);
			}
		}
	}

	private SFTableElement(SFTableElement parent, String name) {
		super(parent, name);
		entries = parent.entries;
		// For a root with a child "table", which has a child "column", the paths are "table/" and
		// "table/column/".
		path = parent.path + name + "/";
	}

	private static void copy(Preferences from, Preferences to) throws BackingStoreException {
		for (String key : from.keys())
			to.put(key, from.get(key, null));
		for (String child : from.childrenNames())
			copy(from.node(child), to.node(child));
	}

	/**
	 * Gives the table these settings.
	 */
	public void layout(SortedTable table) {
		table.setBasePreferences(this);
		table.fromPrefs();
	}

	public Map<String, String> getEntries() {
		// Each node has its own lock, but all nodes share this map, so every access locks the map
		// itself.
		synchronized (entries) {
			return new TreeMap<String, String>(entries);
		}
	}

	public void setEntries(Map<String, String> entries) {
		synchronized (this.entries) {
			// The map is filled in place and never replaced, because every child node holds the
			// same map object.
			this.entries.clear();
			this.entries.putAll(entries);
		}
	}

	/** The entries of this node and the nodes below it. */
	private SortedMap<String, String> below() {
		// All keys that start with path sort between path and path followed by the largest char.
		// For the root this range is the whole map.
		return entries.subMap(path, path + Character.MAX_VALUE);
	}

	@Override
	protected void putSpi(String key, String value) {
		synchronized (entries) {
			entries.put(path + key, value);
		}
	}

	@Override
	protected String getSpi(String key) {
		synchronized (entries) {
			return entries.get(path + key);
		}
	}

	@Override
	protected void removeSpi(String key) {
		synchronized (entries) {
			entries.remove(path + key);
		}
	}

	@Override
	protected void removeNodeSpi() {
		synchronized (entries) {
			// Clears this node's values and the values of every node below it.
			below().clear();
		}
	}

	@Override
	protected String[] keysSpi() {
		List<String> keys = new ArrayList<String>();
		synchronized (entries) {
			for (String k : below().keySet())
				if (k.indexOf('/', path.length()) < 0)
					keys.add(k.substring(path.length()));
		}
		return keys.toArray(new String[keys.size()]);
	}

	@Override
	protected String[] childrenNamesSpi() {
		// Names come from the stored keys, so only a child with a value somewhere below it is
		// listed. The set drops repeated names.
		Set<String> names = new LinkedHashSet<String>();
		synchronized (entries) {
			for (String k : below().keySet()) {
				int slash = k.indexOf('/', path.length());
				if (slash >= 0)
					names.add(k.substring(path.length(), slash));
			}
		}
		return names.toArray(new String[names.size()]);
	}

	@Override
	protected AbstractPreferences childSpi(String name) {
		return new SFTableElement(this, name);
	}

	@Override
	protected void syncSpi() {
	}

	@Override
	protected void flushSpi() {
	}
}
