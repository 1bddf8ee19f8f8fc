/*
 * Sets the two-step restore that every saved window part follows, allocate then layout. It also
 * holds the shared reflective factory and the Provider interface that live components implement to
 * be saved.
 */
package com.torriza.serviceframework.sessions;

/**
 * The saved form of a part of the window. Elements are beans, written and read back with
 * java.beans.XMLEncoder and XMLDecoder, so each has a public no-argument constructor and a getter
 * and setter for each thing it keeps.
 * 
 * @param <T> the part of the window
 */
public interface Element<T> {
	/**
	 * @return a new part built from this element
	 */
	public T allocate();

	/**
	 * Restores what needs the part to be in the window already, such as divider places.
	 */
	public void layout(T t);

	/**
	 * @return a new object made with the class's no-argument constructor, as elements make their
	 *         parts
	 */
	public static <C> C create(Class<C> type) {
		try {
			// getConstructor finds only a public no-argument constructor. Any other case, or a
			// constructor that throws, becomes an IllegalStateException.
			return type.getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
	}

	/**
	 * A part of the window that can be saved in a session.
	 */
	public interface Provider<T> {
		public Element<T> getElement();
	}
}
