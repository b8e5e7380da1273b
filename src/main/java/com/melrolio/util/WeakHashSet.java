package com.melrolio.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * A set that holds its elements weakly, over a WeakHashMap; its iterator supports remove.
 */
public class WeakHashSet<E> extends AbstractSet<E> {
	private final WeakHashMap<E, Boolean> map = new WeakHashMap<E, Boolean>();

	@Override
	public boolean add(E e) {
		// True only when e was absent. Adding it again keeps a single entry.
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return map.remove(o) != null;
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		// The size can drop without any remove once an element is collected.
		return map.size();
	}
}
