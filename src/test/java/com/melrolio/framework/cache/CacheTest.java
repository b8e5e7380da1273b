/*
 * Checks the hard, soft and weak caches made by Cache's factory methods: a value is made once by
 * its ObjectFactory, sync or async, and handed to an OnProvideListener on the main thread, and a
 * value still held is given again at once. Further tests follow an overflowing hard cache down to
 * soft and weak references, the end of an async factory's thread once its cache is unreachable,
 * and a factory that yields null.
 */
package com.melrolio.framework.cache;

import static com.melrolio.BattleShip.NativeGame.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Hard, soft and weak caches filled by their factories.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/** Makes "value of <key>" and counts how often it was asked to. */
	private static class Factory extends Cache.ObjectFactory<String, Object> {
		/**
		 * Atomic because an async factory runs create on its own worker thread.
		 */
		final AtomicInteger created = new AtomicInteger();

		Factory(boolean sync) {
			super(sync);
		}

		@Override
		public void create(Cache.Entry<String, Object> entry) {
			created.incrementAndGet();
			// A new StringBuilder each time, so every creation gives a distinct object whose text
			// is "value of " and the key.
			entry.set(new StringBuilder("value of ").append(entry.key));
		}
	}

	private static class Listener implements Cache.OnProvideListener<String, Object> {
		final List<String> provided = new ArrayList<String>();
		/**
		 * Starts true and is ANDed with each call's check, so one call off the main thread leaves
		 * it false for good.
		 */
		boolean onMainThread = true;

		@Override
		public void onProvide(String key, Object value) {
			onMainThread &= Looper.myLooper() == Looper.getMainLooper();
			provided.add(key + "=" + value);
		}
	}

	@Test
	public void valuesComeFromTheFactoryOnceOnTheMainThread() throws Exception {
		// Each cache kind runs once with a synchronous and once with an asynchronous factory, each
		// cache with its own factory so the count of one holds per cache.
		for (boolean sync : new boolean[] { true, false }) {
			Factory[] factories = { new Factory(sync), new Factory(sync), new Factory(sync) };
			List<Cache<String, Object>> caches = List.of(Cache.newHardCache(4, 4, factories[0]),
					Cache.newSoftCache(4, factories[1]), Cache.newWeakCache(factories[2]));
			for (int i = 0; i < caches.size(); i++) {
				Listener listener = new Listener();
				caches.get(i).get("ship", listener);
				waitUntil("value provided", () -> listener.provided.size() == 1);
				// a value still held is given at once
				caches.get(i).get("ship", listener);
				assertEquals(List.of("ship=value of ship", "ship=value of ship"), listener.provided);
				assertTrue(listener.onMainThread);
				assertEquals(1, factories[i].created.get());
			}
		}
	}

	@Test
	public void hardCacheOverflowGoesToSoftThenToWeak() throws Exception {
		Factory factory = new Factory(true);
		// Both size arguments are 1, so of the three keys one stays hard, one soft and the oldest
		// only weak, as the comments below trace.
		Cache<String, Object> cache = Cache.newHardCache(1, 1, factory);
		Listener listener = new Listener();
		for (String key : new String[] { "b", "a", "c" }) {
			cache.get(key, listener);
		}
		waitUntil("values provided", () -> listener.provided.size() == 3);
		listener.provided.clear();
		// A collection and a short pause let the value held only weakly go; the hard and soft ones
		// stay, with no shortage of memory.
		System.gc();
		Thread.sleep(100);
		// the newest "c" is hard and the next newest "a" soft: both are still held
		for (String key : new String[] { "a", "c" }) {
			cache.get(key, listener);
		}
		waitUntil("values provided", () -> listener.provided.size() == 2);
		assertEquals(3, factory.created.get());
		// the oldest "b" was weak: it was collected and is made again
		cache.get("b", listener);
		waitUntil("value provided", () -> listener.provided.size() == 3);
		assertEquals(4, factory.created.get());
		// "a", looked up again above, has since been pushed down to weak as well: it is collected too
		System.gc();
		Thread.sleep(100);
		cache.get("a", listener);
		waitUntil("value provided", () -> listener.provided.size() == 4);
		assertEquals(5, factory.created.get());
	}

	@Test
	public void asyncFactoryThreadEndsOnceTheFactoryIsUnused() throws Exception {
		final Thread[] worker = new Thread[1];
		Cache<String, Object> cache = Cache.newWeakCache(new Factory(false) {
			@Override
			public void create(Cache.Entry<String, Object> entry) {
				worker[0] = Thread.currentThread();
				super.create(entry);
			}
		});
		Listener listener = new Listener();
		cache.get("ship", listener);
		waitUntil("value provided", () -> listener.provided.size() == 1);
		// Dropping the only reference to the cache leaves its factory unreachable; the loop keeps
		// collecting and finalizing until the worker thread has ended.
		cache = null;
		waitUntil("factory thread ended", () -> {
			System.gc();
			System.runFinalization();
			return !worker[0].isAlive();
		});
	}

	@Test
	public void nullValueIsAskedForTwiceMore() throws Exception {
		final AtomicInteger created = new AtomicInteger();
		Cache<String, Object> cache = Cache.newHardCache(4, 4, new Cache.ObjectFactory<String, Object>() {
			@Override
			public void create(Cache.Entry<String, Object> entry) {
				created.incrementAndGet();
				// A null value counts as not made: the factory is asked three times in all, and
				// the listener still gets null once.
				entry.set(null);
			}
		});
		final List<Object> provided = new ArrayList<Object>();
		cache.get("wreck", new Cache.OnProvideListener<String, Object>() {
			@Override
			public void onProvide(String key, Object value) {
				provided.add(value);
			}
		});
		ShadowLooper.idleMainLooper();
		assertEquals(3, created.get());
		assertEquals(1, provided.size());
		assertNull(provided.get(0));
	}
}
