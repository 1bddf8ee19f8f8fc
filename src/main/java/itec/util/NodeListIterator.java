/*
 * Acts as its own iterator, so the position carries over and a second for-each over the same
 * instance yields nothing. The unchecked cast to E fails only where an element is used.
 */
package itec.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.NodeList;

/**
 * Walks a DOM NodeList in a for-each loop, casting each node to E.
 */
public class NodeListIterator<E> implements Iterable<E>, Iterator<E> {
	private final NodeList list;
	private int index;

	public NodeListIterator(NodeList list) {
		this.list = list;
	}

	public Iterator<E> iterator() {
		return this;
	}

	public boolean hasNext() {
		return index < list.getLength();
	}

	@SuppressWarnings("unchecked")
	public E next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return (E) list.item(index++);
	}
}
