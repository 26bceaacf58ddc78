/*
 * Wraps a LinkedHashMap so that entries can be added in one chained expression and iterated in
 * insertion order.
 */
package com.mivaria.operate.support;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered map whose put returns the map itself, so that entries can be chained.
 */
public class ChainedMap<K, V> implements Iterable<Map.Entry<K, V>> {

    private final Map<K, V> map = new LinkedHashMap<>();

    public ChainedMap<K, V> put(K key, V value) {
        // Replacing a key keeps its first position, so iteration and Request.body see keys in the
        // order they first appeared.
        map.put(key, value);
        return this;
    }

    public V get(K key) {
        return map.get(key);
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return map.entrySet().iterator();
    }
}
