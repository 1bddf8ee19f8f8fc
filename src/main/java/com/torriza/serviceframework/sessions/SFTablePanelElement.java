/*
 * Saves a panel by its class and by a copy of its table's settings. It restores by making a new
 * panel of that class and giving that panel's table the saved settings. Subclasses say where a
 * panel's table is.
 */
package com.torriza.serviceframework.sessions;

import itec.swing.SortedTable;

/**
 * The element of a panel that shows one SortedTable: the panel's class and the table's settings.
 * 
 * @param <P> the panel
 * @param <E> the kind of table element the settings are kept in
 */
public abstract class SFTablePanelElement<P, E extends SFTableElement> implements Element<P> {
	private Class<? extends P> panelClass;

	private E table;

	public SFTablePanelElement() {
	}

	/**
	 * @param tableClass has a constructor that takes the table to copy
	 */
	@SuppressWarnings("unchecked")
	public SFTablePanelElement(Class<E> tableClass, P panel) {
		panelClass = (Class<? extends P>) panel.getClass();
		try {
			// getTable is called from this constructor, before a subclass's own fields are set, so
			// it must not rely on them. Any reflective failure, including one thrown inside the
			// table element's constructor, becomes an IllegalArgumentException.
			table = tableClass.getConstructor(SortedTable.class).newInstance(getTable(panel));
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot keep the table of " + panelClass.getName(), e);
		}
	}

	/**
	 * @return the panel's table
	 */
	protected abstract SortedTable getTable(P panel);

	/**
	 * @return a new panel of the saved class, made with its no-argument constructor
	 */
	public P allocate() {
		return Element.create(panelClass);
	}

	/**
	 * Gives the panel's table the saved settings.
	 */
	public void layout(P panel) {
		// An element decoded without a table leaves the panel's table as it is.
		if (table != null)
			table.layout(getTable(panel));
	}

	public Class<? extends P> getPanelClass() {
		return panelClass;
	}

	public void setPanelClass(Class<? extends P> panelClass) {
		this.panelClass = panelClass;
	}

	public E getTable() {
		return table;
	}

	public void setTable(E table) {
		this.table = table;
	}
}
