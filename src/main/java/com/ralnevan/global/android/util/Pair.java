package com.ralnevan.global.android.util;

import java.io.Serializable;

/** A key and its value; serializable, since requests that hold pairs are stored. */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final K key;
    public final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Pair<K, V> of(K key, V value) {
        return new Pair<K, V>(key, value);
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
