/*
 * Small map helpers.
 */
package com.b12n.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class Maps {
	/**
	 * Puts value under key unless a non-null value is there already, and returns the value now
	 * under key. The value is built by the caller even when unused.
	 */
	public static <K, V> V computeIfAbsent(Map<K, V> map, K key, V value) {
		V current = map.get(key);
		if (current == null) {
			map.put(key, value);
			return value;
		}
		return current;
	}

	/**
	 * Keys each item by keyOf; a later item replaces an earlier one with the same key.
	 */
	public static <K, V> Map<K, V> toMap(Collection<V> collection, Func<? super V, K> keyOf) {
		Map<K, V> result = new HashMap<>();
		for (V item : collection) {
			result.put(keyOf.call(item), item);
		}
		return result;
	}

	private Maps() {
	}
}
