/*
 * Each K-typed method just calls the inherited HashMap method, so null keys, missing keys (a null
 * result) and ordering follow HashMap exactly.
 */
package itec.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap with the typed lookups of MapK.
 */
public class HashMapK<K, V> extends HashMap<K, V> implements MapK<K, V> {
	private static final long serialVersionUID = 1L;

	public HashMapK() {
	}

	public HashMapK(Map<? extends K, ? extends V> m) {
		super(m);
	}

	public V getK(K key) {
		return get(key);
	}

	public boolean containsKeyK(K key) {
		return containsKey(key);
	}

	public V removeK(K key) {
		return remove(key);
	}
}
