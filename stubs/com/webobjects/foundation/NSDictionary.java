/*
 * Stand-in for WebObjects' NSDictionary, written from this project's callers: values read by key.
 */
package com.webobjects.foundation;

import java.util.HashMap;
import java.util.Map;

public class NSDictionary<K, V> {

    protected final Map<K, V> map = new HashMap<>();

    public V objectForKey(K key) {
        return map.get(key);
    }

}
