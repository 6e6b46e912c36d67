/*
 * Builds HashMaps from one to three key-value pairs; each larger overload delegates to the smaller
 * one and then puts its last pair. Because pairs are put in order, a repeated key keeps the later
 * value, e.g. of(a, 1, a, 2) gives {a=2}.
 */
package de.priritor.commons.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Small mutable maps from key-value pairs; values may be {@code null}.
 */
public final class MapUtil {

    private MapUtil() {
    }

    public static <K, V> Map<K, V> of(K key, V value) {
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static <K, V> Map<K, V> of(K key1, V value1, K key2, V value2) {
        Map<K, V> map = of(key1, value1);
        map.put(key2, value2);
        return map;
    }

    public static <K, V> Map<K, V> of(K key1, V value1, K key2, V value2, K key3, V value3) {
        Map<K, V> map = of(key1, value1, key2, value2);
        map.put(key3, value3);
        return map;
    }
}
