package org.zalvilor.collection;

import com.google.common.base.Supplier;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashTable {
    /**
     * Creates a {@code ConcurrentHashTable} backed by a {@link ConcurrentHashMap}
     * instance and the same behaviors as {@link ConcurrentHashMap}, including
     * that null keys or values are not permitted.
     */
    public static <R, C, V> Table<R, C, V> create() {
        // Both levels use ConcurrentHashMap, so row maps and column maps each reject null keys and
        // values; synchronized, since the custom table creates a missing row with a separate get and put.
        return Tables.synchronizedTable(Tables.newCustomTable(new ConcurrentHashMap<R, Map<C, V>>(), new Factory<C, V>()));
    }

    /**
     * Creates each row's inner map; serializable so the table built from it can be serialized too.
     */
    static class Factory<C, V> implements Supplier<Map<C, V>>, Serializable {
        @Override
        public Map<C, V> get() {
            return new ConcurrentHashMap<C, V>();
        }
    }
}
