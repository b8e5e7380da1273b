/*
 * Size-bounded tier used by HardCache and SoftCache. Each put switches the entry to this tier's
 * strength and counts it as 1. When the count passes maxSize, trim keeps the newest entries and
 * hands the overflow to onTrimed, which the owning cache overrides to pass entries to its next
 * tier. Lookups go through the owning cache's remove and put, so get here throws.
 */
package com.melrolio.framework.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

class LruCache<K, V> extends Cache<K, V> {
    private int maxSize;

    private final LinkedHashMap<K, Entry<K, V>> map = new LinkedHashMap<K, Entry<K, V>>();

    LruCache(int maxSize, int type) {
        this.maxSize = maxSize;
        this.type = type;
    }

    @Override
    public final Entry<K, V> get(K k) {
        throw new RuntimeException();
    }

    private int size;

    @Override
    void put(Entry<K, V> entry) {
        entry.setType(type);

        map.put(entry.key, entry);

        size += sizeOf(entry);

        if (size > maxSize) {
            trim();
        }
    }

    @Override
    Entry<K, V> remove(K k) {
        Entry<K, V> entry = map.remove(k);
        if (entry != null) {
            size -= sizeOf(entry);
        }
        return entry;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public void clearHard() {
        // Only a HARD-typed tier empties here; all its entries go to onTrimed as one batch.
        if (type == Entry.HARD) {
            ArrayList<Entry<K, V>> list = new ArrayList<Entry<K, V>>(map.values());
            map.clear();
            onTrimed(list);
        }
    }

    /**
     * Walks keys newest first (insertion order reversed; get re-puts an entry to make it newest),
     * drops collected entries, keeps entries until the limit is hit, and passes everything after
     * that to onTrimed.
     */
    private void trim() {
        ArrayList<Entry<K, V>> trimed = new ArrayList<Entry<K, V>>();

        ArrayList<K> kList = new ArrayList<K>(map.keySet());

        Collections.reverse(kList);

        size = 0;

        int len = kList.size();
        for (int i = 0; i < len; i++) {
            K k = kList.get(i);
            Entry<K, V> e = map.get(k);
            // Collected entries are dropped without reaching onTrimed, so they free space before
            // any live entry is pushed out.
            if (e.gc()) {
                map.remove(k);
            } else {
                int newSize = size + sizeOf(e);
                if (newSize > maxSize) {
                    // 超出容量，其余的全部移出
                    for (; i < len; i++) {
                        k = kList.get(i);
                        e = map.remove(k);
                        trimed.add(e);
                    }
                } else {
                    size = newSize;
                }
            }
        }

        // With maxSize 1 and keys A, B, C in insertion order, the walk keeps C and trims B then A.
        // Reversing gives [A, B], so B, the newer, is put last and becomes the newest in the next
        // tier.
        Collections.reverse(trimed);
        onTrimed(trimed);
    }

    void onTrimed(Collection<Entry<K, V>> trimed) {
    }

    private int type;
}
