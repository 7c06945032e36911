package org.zalvilor.collection;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe hash set backed by a ConcurrentHashMap; iteration is weakly consistent, so a set
 * can be iterated while other threads change it. Null elements are not allowed.
 * 
 * @param <E>
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {
	/**
	 * Elements are the keys of this map
	 */
	private final ConcurrentHashMap<E, Boolean> map = new ConcurrentHashMap<E, Boolean>();

	public ConcurrentHashSet() {
	}

	@Override
	public boolean add(E e) {
		// putIfAbsent makes add atomic: only the thread that inserted the element gets true. A
		// null element throws NullPointerException from ConcurrentHashMap.
		return map.putIfAbsent(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return map.remove(o) != null;
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Iterator<E> iterator() {
		// Removing through this iterator removes from the backing map.
		return map.keySet().iterator();
	}
}
