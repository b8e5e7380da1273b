/*
 * Three-tier cache made of a hard LRU of capacity entries, a soft LRU of softCapacity entries and
 * an unbounded weak map. Entries trimmed from the hard tier are put into the soft tier, and those
 * trimmed from there go into the weak map, each put changing the value's strength. Every get pulls
 * the key out of whichever tier holds it and puts the result back into the hard tier as its newest
 * entry.
 */
package com.melrolio.framework.cache;

import java.util.Collection;

final class HardCache<K, V> extends Cache<K, V> {

    private final LruCache<K, V> hard;
    private final LruCache<K, V> soft;
    private final WeakCache<K, V> weak;

    HardCache(int capacity, int softCapacity) {
        weak = new WeakCache<K, V>();
        soft = new LruCache<K, V>(softCapacity, Entry.SOFT) {
            @Override
            void onTrimed(Collection<Entry<K, V>> entrys) {
                for (Entry<K, V> entry : entrys) {
                    weak.put(entry);
                }
            }

        };
        hard = new LruCache<K, V>(capacity, Entry.HARD) {

            @Override
            void onTrimed(Collection<Entry<K, V>> entrys) {
                for (Entry<K, V> entry : entrys) {
                    soft.put(entry);
                }
            }
        };
    }

    @Override
    public final Entry<K, V> get(K k) {
        // A live value yields a new HARD entry and a pending entry is reused so its listeners
        // stay. A collected or missing one is replaced by a fresh entry whose creation starts now.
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
        hard.setFactory(factory);
        soft.setFactory(factory);
        weak.setFactory(factory);
        return super.setFactory(factory);
    }

    @Override
    void put(Entry<K, V> entry) {
        hard.put(entry);
    }

    @Override
    Entry<K, V> remove(K k) {
        Entry<K, V> entry = hard.remove(k);
        if (entry == null) {
            entry = soft.remove(k);
        }
        if (entry == null) {
            entry = weak.remove(k);
        }
        return entry;
    }

    @Override
    public final void clear() {
        hard.clear();
        soft.clear();
        weak.clear();
    }

    @Override
    public void clearHard() {
        // Moves every hard entry down into the soft tier at once, which may in turn push the
        // oldest soft entries into the weak map.
        hard.clearHard();
    }

}
