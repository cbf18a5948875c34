/*
 * Stand-in for WebObjects' NSMutableDictionary, written from this project's callers.
 */
package com.webobjects.foundation;

public class NSMutableDictionary<K, V> extends NSDictionary<K, V> {

    public void setObjectForKey(V object, K key) {
        map.put(key, object);
    }

}
