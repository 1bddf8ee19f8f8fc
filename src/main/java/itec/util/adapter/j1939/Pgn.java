/*
 * Built from one DOM element. The id attribute is read as a decimal int, and every spn element
 * under it is wrapped in an Spn.
 */
package itec.util.adapter.j1939;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A parameter group of signals.xml: {@code <pgn id="61444" name="...">} with its {@code <spn>}
 * elements.
 */
public class Pgn {
	private final int id;
	private final List<Spn> spns = new ArrayList<Spn>();

	public Pgn(Element e) {
		// A missing or non-numeric id throws NumberFormatException, because getAttribute returns
		// an empty string.
		id = Integer.parseInt(e.getAttribute("id"));
		// getElementsByTagName finds spn elements at any depth, in document order.
		NodeList list = e.getElementsByTagName("spn");
		for (int i = 0; i < list.getLength(); i++) spns.add(new Spn((Element) list.item(i)));
	}

	public int getId() {
		return id;
	}

	public List<Spn> getSpns() {
		// Callers get a read-only view of the list.
		return Collections.unmodifiableList(spns);
	}
}
