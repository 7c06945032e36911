/*
 * Locks a set of application objects by ID in sorted order and releases them in reverse order.
 * Both constructors keep the IDs sorted, so two locks over overlapping objects acquire them in the
 * same order; lock takes each object through the application, and unlock releases whatever was
 * taken, newest first.
 */
package org.zalvilor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppObj;
import org.zalvilor.obj.HawkObjBase;
import org.zalvilor.os.HawkException;
import org.zalvilor.xid.HawkXID;

/**
 * 有序锁
 *
 */
public class HawkOrderlyLock {
	/**
	 * 要加锁的对象ID列表
	 */
	private HawkXID[] objIds;
	/**
	 * 锁定标识
	 */
	private boolean isLocked;
	/**
	 * 已加锁的对象列表
	 */
	List<HawkObjBase<HawkXID, HawkAppObj>> appObjs;
	
	/**
	 * 构造函数
	 * 
	 * @param objIds
	 */
	public HawkOrderlyLock(HawkXID... objIds) {
		if (objIds != null && objIds.length > 0) {
			this.objIds = objIds.clone();
			// Sorting a copy leaves the caller's array untouched.
			Arrays.sort(this.objIds);
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param appObjs
	 */
	public HawkOrderlyLock(HawkAppObj... appObjs) {
		if (appObjs != null && appObjs.length > 0) {
			objIds = new HawkXID[appObjs.length];
			int index = 0;
			for (HawkAppObj appObj : appObjs) {
				objIds[index++] = appObj.getXid();
			}
			Arrays.sort(objIds);
		}
	}

	/**
	 * 加上锁
	 * 
	 * @return
	 */
	public boolean lock() {
		// With no IDs the list stays null, the loop is skipped, and lock returns true with nothing
		// held.
		if (objIds != null && objIds.length > 0) {
			appObjs = new ArrayList<HawkObjBase<HawkXID, HawkAppObj>>(objIds.length);
		}		
		boolean lockSuccess = false;
		try {
			for (int i = 0; objIds != null && i < objIds.length; i++) {
				// 加锁
				HawkObjBase<HawkXID, HawkAppObj> appObj = HawkApp.getInstance().lockObject(objIds[i]);
				if (appObj == null) {
					return false;
				}
				appObjs.add(appObj);
			}
			lockSuccess = true;
		} catch (Exception e) {
			HawkException.catchException(e);
			return false;
		} finally {
			// On a null result or an exception, marks the lock as held so unlock releases the
			// objects taken so far.
			if (!lockSuccess) {
				// 释放已加锁的对象
				isLocked = true;
				unlock();
			}
		}
		isLocked = true;
		return true;
	}

	/**
	 * 解锁
	 */
	public void unlock() {
		if (isLocked && appObjs != null) {
			// Walks backward from the end; each failure is logged so the remaining objects are
			// still released.
			ListIterator<HawkObjBase<HawkXID, HawkAppObj>> iterator = appObjs.listIterator(appObjs.size());
			while (iterator.hasPrevious()) {
				try {
					// 解锁
					iterator.previous().unlockObj();
				} catch (Exception e) {
					HawkException.catchException(e);
				}
			}
			isLocked = false;
		}
	}
}
