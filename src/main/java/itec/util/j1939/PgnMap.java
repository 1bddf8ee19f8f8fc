/*
 * Lazily builds two read-only lookup tables from the signals.xml resource: PGN objects keyed by
 * their id, and every SPN they contain keyed by its own id. getMap parses once under the class
 * lock and fills both static fields together, which is why getSpnMap calls getMap before reading
 * spnMap.
 */
package itec.util.j1939;

import itec.util.MapK;
import itec.util.NodeListIterator;
import itec.util.WrapK;
import itec.util.adapter.j1939.Pgn;
import itec.util.adapter.j1939.Spn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parses the signals.xml resource and stores PGN and SPN objects in Maps.
 *
 */
public class PgnMap {
    
    private static MapK<Integer, Pgn> pgnMap;
    private static MapK<Integer, Spn> spnMap;
    
    /**
     * Loads PGN information from the signals.xml resource.
     * @return the PGNs keyed by their id
     */
    public static synchronized MapK<Integer, Pgn> getMap() {
        // Both maps are assigned only after the whole document has been read, so a failed parse
        // leaves pgnMap null and the next call tries again.
        if (pgnMap == null) {
            Document doc;
            try {
		// The resource name is resolved relative to the SAE_J1939 class, so the file is looked up
		// in that class's package directory.
		doc = DocumentBuilderFactory.newInstance().
			newDocumentBuilder().
			parse(SAE_J1939.class.getResourceAsStream("signals.xml"));
            } catch (Exception e) {
		throw new RuntimeException(e);
            }
            Map<Integer, Pgn> map = new HashMap<Integer, Pgn>();
            Map<Integer, Spn> spnM = new HashMap<Integer, Spn>(); 
            for (Element e : new NodeListIterator<Element>(doc.getElementsByTagName("pgn"))) {
                Pgn pgn = new Pgn(e);
                // If two elements share an id, the later one replaces the earlier; the same holds
                // for SPNs that appear under more than one PGN.
                map.put(pgn.getId(), pgn);
                for (Spn spn : pgn.getSpns()) {
                    spnM.put(spn.getId(), spn);
                }
            }
            pgnMap = WrapK.wrap(Collections.unmodifiableMap(map));
            spnMap = WrapK.wrap(Collections.unmodifiableMap(spnM));
        }
        return pgnMap;
    }
    
    public static MapK<Integer, Spn> getSpnMap() {
        getMap(); //Make sure it's loaded
        return spnMap;
    }
    
}
