/*
 * HashMapK and WrapK implement it by forwarding each typed method to the untyped Map method.
 */
package itec.util;

import java.util.Map;

/**
 * A Map whose lookups are typed by the key: getK, containsKeyK and removeK take a K where
 * get, containsKey and remove take any Object.
 */
public interface MapK<K, V> extends Map<K, V> {
	V getK(K key);

	boolean containsKeyK(K key);

	V removeK(K key);
}
