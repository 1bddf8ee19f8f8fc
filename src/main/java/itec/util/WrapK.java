/*
 * Wraps a Map without copying it, so changes made through the view or through the map show in
 * both.
 */
package itec.util;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * MapK view of any Map: every call goes to the wrapped map.
 */
public class WrapK<K, V> extends AbstractMap<K, V> implements MapK<K, V> {
	private final Map<K, V> map;

	private WrapK(Map<K, V> map) {
		this.map = map;
	}

	public static <K, V> MapK<K, V> wrap(Map<K, V> map) {
		return new WrapK<K, V>(map);
	}

	public V getK(K key) {
		return map.get(key);
	}

	public boolean containsKeyK(K key) {
		return map.containsKey(key);
	}

	public V removeK(K key) {
		return map.remove(key);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public V put(K key, V value) {
		return map.put(key, value);
	}

	@Override
	public V remove(Object key) {
		return map.remove(key);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}
}
