/*
 * Two-tier cache: an LRU soft tier of capacity entries whose overflow is put into an unbounded
 * weak map, where values become weakly held. get works as in HardCache: the key is removed from
 * whichever tier holds it, and the live, pending or newly created entry is put back as the soft
 * tier's newest.
 */
package com.melrolio.framework.cache;

import java.util.Collection;

final class SoftCache<K, V> extends Cache<K, V> {
    private final LruCache<K, V> soft;
    private final WeakCache<K, V> weak;

    SoftCache(int capacity) {
        weak = new WeakCache<K, V>();
        soft = new LruCache<K, V>(capacity, Entry.SOFT) {
            @Override
            void onTrimed(Collection<Entry<K, V>> entrys) {
                for (Entry<K, V> entry : entrys) {
                    weak.put(entry);
                }
            }

        };
    }

    @Override
    public final Entry<K, V> get(K k) {
        // A collected or missing value gets a new SOFT entry, and its creation starts here.
        Entry<K, V> entry = remove(k);
        if (entry != null) {
            entry = entry.get();
        }
        if (entry == null) {
            entry = new Entry<K, V>(k, Entry.SOFT);
            invokeCreate(entry);
        }
        put(entry);
        return entry;

    }

    @Override
    public Cache<K, V> setFactory(ObjectFactory<K, V> factory) {
        soft.setFactory(factory);
        weak.setFactory(factory);
        return super.setFactory(factory);
    }

    @Override
    void put(Entry<K, V> entry) {
        soft.put(entry);
    }

    @Override
    Entry<K, V> remove(K k) {
        Entry<K, V> entry = soft.remove(k);
        if (entry == null) {
            entry = weak.remove(k);
        }
        return entry;
    }

    @Override
    public final void clear() {
        soft.clear();
        weak.clear();
    }

}
