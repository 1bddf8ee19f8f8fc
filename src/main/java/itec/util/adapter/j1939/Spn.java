/*
 * Reads the id and name attributes of one spn element; toString joins them, for example "190
 * Engine Speed".
 */
package itec.util.adapter.j1939;

import org.w3c.dom.Element;

/**
 * A suspect parameter number of signals.xml: {@code <spn id="190" name="Engine Speed"/>}.
 */
public class Spn {
	private final int id;
	private final String name;

	public Spn(Element e) {
		// A missing or non-numeric id throws NumberFormatException.
		id = Integer.parseInt(e.getAttribute("id"));
		name = e.getAttribute("name");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return id + " " + name;
	}
}
