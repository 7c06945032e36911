package org.zalvilor.obj;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Managed object
 * 
 * Holds one object of a HawkObjManager: its key, its implementation, the time it was last
 * visited, whether it is still valid (false once removed or timed out), and in a lockable manager
 * a reentrant lock, so a handler that holds it may lock it again on the same thread.
 */
public class HawkObjBase<K, V> {
	/**
	 * Object key
	 */
	private final K objKey;
	/**
	 * Object implementation
	 */
	private final V impl;
	/**
	 * Object lock, null in a manager that is not lockable
	 */
	private final ReentrantLock lock;
	/**
	 * Last visit time
	 */
	private volatile long visitTime;
	/**
	 * Whether the object is valid
	 */
	private volatile boolean objValid = true;

	HawkObjBase(K objKey, V impl, boolean lockable, long visitTime) {
		this.objKey = objKey;
		this.impl = impl;
		// A lock exists only in a lockable manager. lockObj and unlockObj do nothing otherwise.
		this.lock = lockable ? new ReentrantLock() : null;
		this.visitTime = visitTime;
	}

	/**
	 * Get the object implementation
	 * 
	 * @return
	 */
	public V getImpl() {
		return impl;
	}

	/**
	 * Whether the object is valid
	 * 
	 * @return false once the object was removed from its manager
	 */
	public boolean isObjValid() {
		return objValid;
	}

	/**
	 * Set the visit time
	 * 
	 * @param visitTime
	 */
	public void setVisitTime(long visitTime) {
		// Volatile because removeTimeoutObj reads it from another thread. Neither queryObject nor
		// lockObject updates it, so callers must set it themselves.
		this.visitTime = visitTime;
	}

	/**
	 * Unlock the object: releases one hold of the lock taken by HawkObjManager.lockObject; no effect when
	 * the manager is not lockable or the current thread does not hold the lock
	 */
	public void unlockObj() {
		// The lock is reentrant, so each lockObject needs its own unlockObj. A call from a thread
		// that holds no lock does nothing instead of throwing.
		if (lock != null && lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	K getObjKey() {
		return objKey;
	}

	long getVisitTime() {
		return visitTime;
	}

	void lockObj() {
		if (lock != null) {
			lock.lock();
		}
	}

	void invalidate() {
		// The lock is not released here. A thread that holds or awaits it learns of the removal
		// through isObjValid.
		objValid = false;
	}
}
