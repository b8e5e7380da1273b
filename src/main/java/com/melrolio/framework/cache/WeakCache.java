/*
 * Unbounded single tier that holds every value weakly, used alone by newWeakCache and as the last
 * tier of the other caches. get leaves the stored entry in place unless its value was collected,
 * in which case it stores a newly created one.
 */
package com.melrolio.framework.cache;

import java.util.HashMap;

final class WeakCache<K, V> extends Cache<K, V> {
    private final HashMap<K, Entry<K, V>> map = new HashMap<K, Entry<K, V>>();

    @Override
    public Entry<K, V> get(K k) {
        Entry<K, V> entry = map.get(k);
        if (entry != null) {
            entry = entry.get();
        }
        if (entry == null) {
            entry = new Entry<K, V>(k, type);
            invokeCreate(entry);
            map.put(k, entry);
        }
        return entry;
    }

    @Override
    void put(Entry<K, V> entry) {
        entry.setType(type);
        map.put(entry.key, entry);
    }

    @Override
    Entry<K, V> remove(K k) {
        return map.remove(k);
    }

    @Override
    public void clear() {
        map.clear();
    }

    private static final int type = Entry.WEAK;
}
