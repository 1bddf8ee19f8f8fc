/*
 * Wraps an owner's raw set so that changes made through the view are mirrored in each element's
 * collection of owners, which the Wrapper gives. Reads go straight to the raw set. add, remove and
 * the iterator's remove change the raw set first, and touch the other side only when that change
 * happened. AbstractSet builds clear, addAll, removeAll and retainAll on these methods, so those
 * keep both sides in step too.
 */
package com.torriza.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A view of one side of a many-to-many relation that keeps the other side in step: adding an
 * element also adds the owner to the element's collection, and removing it (through the view or
 * its iterator) takes the owner out again.
 */
public final class ManyToManySet<O, E> extends AbstractSet<E> {

	/** Gives an element's collection of owners, the other side of the relation. */
	public interface Wrapper<O, E> {
		Collection<O> getCollection(E that);
	}

	/**
	 * @param owner the object holding the raw set
	 * @param raw the owner's own set of elements
	 * @param property the owner's name for the relation, shown by toString
	 * @param wrapper gives each element's collection of owners
	 */
	public static <O, E> Set<E> create(O owner, Set<E> raw, String property, Wrapper<O, E> wrapper) {
		return new ManyToManySet<O, E>(owner, raw, property, wrapper);
	}

	private final O owner;
	private final Set<E> raw;
	private final String property;
	private final Wrapper<O, E> wrapper;

	private ManyToManySet(O owner, Set<E> raw, String property, Wrapper<O, E> wrapper) {
		this.owner = owner;
		this.raw = raw;
		this.property = property;
		this.wrapper = wrapper;
	}

	@Override
	public boolean add(E e) {
		// Only a real addition is mirrored: a duplicate returns false and leaves the element's
		// collection of owners as it is.
		if (!raw.add(e)) {
			return false;
		}
		wrapper.getCollection(e).add(owner);
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object o) {
		// An object that is not in the raw set returns false before any cast or call to the
		// wrapper.
		if (!raw.remove(o)) {
			return false;
		}
		// Only an element of the raw set gets this far, so it is an E.
		wrapper.getCollection((E) o).remove(owner);
		return true;
	}

	@Override
	public boolean contains(Object o) {
		return raw.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		final Iterator<E> it = raw.iterator();
		return new Iterator<E>() {
			private E current;

			public boolean hasNext() {
				return it.hasNext();
			}

			public E next() {
				// Keeps the last element handed out, because remove needs it to find the
				// collection to take the owner from.
				return current = it.next();
			}

			public void remove() {
				// The raw iterator removes first, so when it refuses, the other side is never
				// touched.
				it.remove();
				wrapper.getCollection(current).remove(owner);
			}
		};
	}

	@Override
	public int size() {
		return raw.size();
	}

	@Override
	public String toString() {
		// For example, property "modules" and a raw set holding x give "modules[x]".
		return property + raw;
	}
}
