/*
 * Generic keyed cache whose values are made on demand by an ObjectFactory and handed to callers
 * through OnProvideListener callbacks. A subclass's get(k) finds or creates an Entry, and get(k,
 * listener) then registers the listener on it. The listener fires at once when the lookup already
 * carried a live value, or later when create calls Entry.set, which posts to a static Handler.
 * Each Entry holds its value hard, soft or weakly according to the tier that last stored it, so
 * moving it between tiers changes how strongly the value is kept. setFactory must be called before
 * the first lookup.
 */
package com.melrolio.framework.cache;

import android.os.Handler;

import com.melrolio.framework.util.MelrolioLog;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

public abstract class Cache<K, V> {

    public static abstract class ObjectFactory<K, V> {

        /**
         * Implementations must end by calling entry.set, possibly with null; that is how waiting
         * listeners are notified.
         */
        public abstract void create(Entry<K, V> entry);

        BlockingQueue<Cache.Entry<K, V>> asynQueue;

        private final boolean sync;

        protected ObjectFactory() {
            this(true);
        }

        /**
         * With sync false, one background thread per factory runs create for queued entries until
         * the queue is interrupted. The thread holds the factory weakly (its body names no member,
         * so it keeps no reference to this), so an unused factory is still finalized, which
         * interrupts the queue.
         */
        protected ObjectFactory(boolean sync) {
            this.sync = sync;
            if (!sync) {
                final BlockingQueue<Cache.Entry<K, V>> queue = asynQueue = new BlockingQueue<Cache.Entry<K, V>>();
                final WeakReference<ObjectFactory<K, V>> factory = new WeakReference<ObjectFactory<K, V>>(this);
                new Thread(() -> {
                    while (true) {
                        Cache.Entry<K, V> entry = queue.get();
                        ObjectFactory<K, V> f = factory.get();
                        if (entry == null || f == null) {
                            break;
                        }
                        f.create(entry);
                        // not held while the thread waits for the next entry
                        f = null;
                    }
                }).start();
            }
        }

        /**
         * Sync factories run create on the caller's thread; async ones queue the entry for the
         * worker, so create runs one entry at a time in queue order.
         */
        final void invokeCreate(Entry<K, V> entry) {
            if (sync) {
                create(entry);
            } else {
                asynQueue.put(entry);
            }
        }

        public int sizeOf(V v) {
            return 1;
        }

        /**
         * interrupt wakes the worker, whose get then returns null and ends its loop; clear drops
         * entries still queued, whose listeners then get no value.
         */
        protected void finalize() throws Throwable {
            if (asynQueue != null) {
                asynQueue.interrupt();
                asynQueue.clear();
            }
            super.finalize();
        }

    }

    public static final class Entry<K, V> {
        public final K key;

        /**
         * Tier strengths: HARD keeps the value strongly, while SOFT and WEAK wrap it in the
         * matching java.lang.ref reference.
         */
        static final int WEAK = 2;
        static final int HARD = 0;
        static final int SOFT = 1;

        Entry(K key, int type) {
            this.key = key;
            this.ref = new CacheReference(type);
        }

        class CacheReference {

            /**
             * Tells "never set" apart from "set, then collected"; Entry.get relies on this to
             * choose between waiting and recreating.
             */
            private boolean set;

            private int type;

            private V v;

            CacheReference(int type) {
                this.type = type;
            }

            private Reference<V> ref;

            void set(V v) {
                set = true;
                switch (type) {
                case HARD: {
                    this.v = v;
                    this.ref = null;
                    break;
                }
                case WEAK: {
                    this.v = null;
                    this.ref = new WeakReference<V>(v);
                    break;
                }
                case SOFT: {
                    this.v = null;
                    this.ref = new SoftReference<V>(v);
                    break;
                }
                }
            }

            V get() {
                if (!set) {
                    return null;
                }
                switch (type) {
                case HARD: {
                    return v;
                }
                case WEAK:
                case SOFT: {
                    return ref.get();
                }
                default:
                    return null;
                }
            }

            int getType() {
                return this.type;
            }

            /**
             * Re-stores the current value under the new strength, which is how a value leaving the
             * hard tier becomes collectable. A value that was already collected is re-stored as
             * null.
             */
            void setType(int type) {
                V v = get();
                this.type = type;
                if (set) {
                    set(v);
                }
            }

            /**
             * True only when a soft or weak value was stored and has since been cleared; HARD
             * keeps ref null, so it reports false.
             */
            boolean gc() {
                return ref != null && ref.get() == null;
            }
        }

        final CacheReference ref;

        final int getType() {
            return ref.getType();
        }

        final boolean gc() {
            boolean gc = ref.gc();
            if (gc) {
                switch (getType()) {
                case HARD:
                    debug(key + "'s hard value was gc by vm");
                    break;
                case SOFT:
                    debug(key + "'s soft value was gc by vm");
                    break;
                case WEAK:
                    debug(key + "'s weak value was gc by vm");
                    break;
                }
            }
            return gc;
        }

        private V temp;

        /**
         * Live value: returns a fresh HARD entry set to it, also carrying it in temp so the next
         * listener gets it at once.
         * Set but collected: null, so caller recreates. Not yet set: this entry, whose listeners
         * wait for set.
         */
        final Entry<K, V> get() {
            V v = ref.get();
            if (v != null) {
                Entry<K, V> entry = new Entry<K, V>(key, HARD);
                entry.ref.set(v);
                entry.temp = v;
                return entry;
            } else if (ref.set) {
                return null;
            } else {
                return this;
            }
        }

        final void setType(int type) {
            ref.setType(type);
        }

        ArrayList<OnProvideListener<K, V>> listeners;

        /**
         * Posting moves the store and the listener calls onto the handler's thread, so they run
         * after the current handler message ends. Each waiting listener is called once and then
         * the list is dropped.
         */
        public void set(final V v) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    ref.set(v);
                    if (listeners != null) {
                        for (OnProvideListener<K, V> listener : listeners) {
                            listener.onProvide(key, v);
                        }
                        listeners.clear();
                        listeners = null;
                    }

                }
            });
        }

        final void get(OnProvideListener<K, V> listener) {
            if (listener == null) {
                throw new NullPointerException("listener = null");
            }
            V v = temp;
            // handed on once; the value stays in ref, held as strongly as the entry's tier holds it
            temp = null;
            if (v != null) {
                listener.onProvide(key, v);
            } else {
                // A lookup on the handler's thread that ran a sync create registers its listener
                // here before the posted set runs, so the listener is still called.
                if (listeners == null) {
                    listeners = new ArrayList<OnProvideListener<K, V>>();
                }
                listeners.add(listener);
            }
        }

    }

    private ObjectFactory<K, V> factory;

    /**
     * 对象占用的数量，所有对象都占用同一数量1
     * 
     * @param entry
     *            对应的缓存项
     * @return 此对象占用数量
     */
    final int sizeOf(Entry<K, V> entry) {
        return 1;
    }

    public Cache<K, V> setFactory(ObjectFactory<K, V> factory) {
        this.factory = factory;
        return this;
    }

    final void invokeCreate(Entry<K, V> entry) {
        factory.invokeCreate(entry);
    }

    public abstract Entry<K, V> get(K k);

    public final void get(K k, OnProvideListener<K, V> listener) {
        get0(k, listener, 0);
    }

    /**
     * Retries a null value. i counts attempts, so if i = 0, 1 and 2 all yield null, the caller
     * gets null after three lookups.
     */
    private void get0(final K k, final OnProvideListener<K, V> listener, final int i) {
        get(k).get(new OnProvideListener<K, V>() {

            @Override
            public void onProvide(K k, V v) {
                if (v == null && i < 2) {
                    get0(k, listener, i + 1);
                } else {
                    listener.onProvide(k, v);
                }
            }

        });
    }

    abstract void put(Entry<K, V> entry);

    abstract Entry<K, V> remove(K k);

    public abstract void clear();

    public void clearHard() {

    }

    static final String tag = "cache";

    /**
     * new Handler() binds to the Looper of the thread that first loads Cache, so that thread needs
     * a Looper, and every set callback runs on it.
     */
    private static Handler handler = new Handler();

    public static interface OnProvideListener<K, V> {
        public void onProvide(K k, V v);
    }

    /**
     * capacity bounds the hard tier and softCapacity the soft tier behind it; the weak tier is
     * unbounded.
     */
    public static <K, V> Cache<K, V> newHardCache(int capacity, int softCapacity,
            ObjectFactory<K, V> factory) {
        Cache<K, V> cache = new HardCache<K, V>(capacity, softCapacity);
        cache.setFactory(factory);
        return cache;
    }

    public static <K, V> Cache<K, V> newSoftCache(int capacity, ObjectFactory<K, V> factory) {
        Cache<K, V> cache = new SoftCache<K, V>(capacity);
        cache.setFactory(factory);
        return cache;
    }

    /**
     * A single weak tier with no size limit.
     */
    public static <K, V> Cache<K, V> newWeakCache(ObjectFactory<K, V> factory) {
        Cache<K, V> cache = new WeakCache<K, V>();
        cache.setFactory(factory);
        return cache;
    }

    static void debug(String msg) {
        MelrolioLog.d(tag, msg);
    }

    /**
     * Minimal unbounded FIFO for the async factory worker. get blocks until an item arrives or
     * interrupt is called, and returns null once interrupted even if items remain.
     */
    private static class BlockingQueue<T> {

        private LinkedList<T> list = new LinkedList<T>();

        public void put(final T t) {
            // After interrupt, puts are dropped so nothing builds up for a worker that has
            // stopped.
            if (interrupted) {
                return;
            }
            synchronized (list) {
                list.add(t);
                list.notifyAll();
            }
        }

        private volatile boolean interrupted = false;

        public T get() {
            while (!interrupted) {
                synchronized (list) {
                    if (list.size() > 0) {
                        return list.removeFirst();
                    } else {
                        try {
                            // An InterruptedException is swallowed; the loop re-checks the
                            // volatile flag and waits again.
                            list.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
            return null;
        }

        public void clear() {
            synchronized (list) {
                list.clear();
            }
        }

        public void interrupt() {
            interrupted = true;
            synchronized (list) {
                list.notifyAll();
            }
        }
    }

}
