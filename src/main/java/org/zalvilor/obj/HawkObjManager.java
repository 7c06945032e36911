package org.zalvilor.obj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.os.HawkTime;

/**
 * Object manager
 * 
 * A thread-safe map of managed objects by key. In a lockable manager lockObject takes the
 * object's reentrant lock, which the caller releases with HawkObjBase.unlockObj(); otherwise
 * lockObject only looks the object up.
 */
public class HawkObjManager<K, V> {
	/**
	 * Objects by key
	 */
	private final Map<K, HawkObjBase<K, V>> objMap = new ConcurrentHashMap<K, HawkObjBase<K, V>>();
	/**
	 * Whether objects are locked
	 */
	private final boolean lockable;
	/**
	 * Object timeout in milliseconds, 0 or less: objects never time out
	 */
	private volatile long objTimeout;

	public HawkObjManager(boolean lockable) {
		this.lockable = lockable;
	}

	/**
	 * Set the object timeout
	 * 
	 * @param objTimeout milliseconds without a visit after which removeTimeoutObj removes an
	 *        object
	 */
	public void setObjTimeout(long objTimeout) {
		this.objTimeout = objTimeout;
	}

	/**
	 * Allocate an object
	 * 
	 * @param key
	 * @param impl
	 * @return the new holder, visited now; null when the key already exists
	 */
	public HawkObjBase<K, V> allocObject(K key, V impl) {
		// The holder is built before the insert. On a duplicate key it is discarded and the
		// existing holder is kept.
		HawkObjBase<K, V> objBase = new HawkObjBase<K, V>(key, impl, lockable, HawkTime.getMillisecond());
		if (objMap.putIfAbsent(key, objBase) != null) {
			return null;
		}
		return objBase;
	}

	/**
	 * Query an object, without locking it
	 * 
	 * @param key
	 * @return null when absent
	 */
	public HawkObjBase<K, V> queryObject(K key) {
		return objMap.get(key);
	}

	/**
	 * Lock an object
	 * 
	 * @param key
	 * @return the holder, locked by the current thread in a lockable manager; null when absent.
	 *         The object may have been removed while the lock was awaited: check isObjValid().
	 */
	public HawkObjBase<K, V> lockObject(K key) {
		HawkObjBase<K, V> objBase = objMap.get(key);
		if (objBase != null) {
			// The lock is awaited outside the map, so the object may be removed or replaced while
			// this thread waits.
			objBase.lockObj();
		}
		return objBase;
	}

	/**
	 * Remove an object
	 * 
	 * @param key
	 * @return the removed object, now invalid; null when absent
	 */
	public V removeObject(K key) {
		HawkObjBase<K, V> objBase = objMap.remove(key);
		if (objBase == null) {
			return null;
		}
		// Marked invalid after leaving the map, so a thread that locks it afterwards sees it is
		// gone.
		objBase.invalidate();
		return objBase.getImpl();
	}

	/**
	 * Remove timed-out objects
	 * 
	 * @return the objects not visited for longer than the timeout, now removed and invalid; null
	 *         when none was removed or no timeout is set
	 */
	public List<V> removeTimeoutObj() {
		if (objTimeout <= 0) {
			return null;
		}

		List<V> removed = null;
		long now = HawkTime.getMillisecond();
		// A ConcurrentHashMap may have entries removed while its values are being iterated.
		for (HawkObjBase<K, V> objBase : objMap.values()) {
			// Strictly longer than the timeout. With a 60000 ms timeout and a visit at 1000, the
			// object is kept at 61000 and removed at 61001.
			if (now - objBase.getVisitTime() <= objTimeout) {
				continue;
			}
			// Removed only if still mapped to this holder.
			if (objMap.remove(objBase.getObjKey(), objBase)) {
				objBase.invalidate();
				if (removed == null) {
					removed = new ArrayList<V>();
				}
				removed.add(objBase.getImpl());
			}
		}
		return removed;
	}
}
