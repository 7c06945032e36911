/*
 * Tests HawkObjManager keyed by HawkXID with String objects. JUnit creates a new test instance per
 * method, so each test starts with an empty manager. The tests cover refusing a second alloc for
 * an equal key, lockObject blocking another thread until unlockObj, and removeTimeoutObj sweeping
 * only objects idle longer than the timeout.
 */
package org.zalvilor.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.zalvilor.xid.HawkXID;

public class HawkObjManagerTest {
	private final HawkObjManager<HawkXID, String> objMan = new HawkObjManager<HawkXID, String>(true);
	private final HawkXID xid = HawkXID.valueOf(1, 100);

	@Test
	public void allocatesAndRefusesDuplicateKey() {
		HawkObjBase<HawkXID, String> objBase = objMan.allocObject(xid, "first");
		assertNotNull(objBase);
		// A new HawkXID with the same values, so duplicates are detected by value and not by
		// identity.
		assertNull(objMan.allocObject(HawkXID.valueOf(1, 100), "second"));
		assertSame(objBase, objMan.queryObject(xid));
		assertEquals("first", objMan.queryObject(xid).getImpl());
	}

	@Test
	public void lockedObjectWaitsForUnlock() throws Exception {
		objMan.allocObject(xid, "first");
		HawkObjBase<HawkXID, String> objBase = objMan.lockObject(xid);

		final CountDownLatch lockedByOther = new CountDownLatch(1);
		Thread other = new Thread(new Runnable() {
			@Override
			public void run() {
				objMan.lockObject(xid);
				lockedByOther.countDown();
				objMan.queryObject(xid).unlockObj();
			}
		});
		other.start();

		// No countdown within 200 ms shows the other thread is still blocked in lockObject.
		assertFalse(lockedByOther.await(200, TimeUnit.MILLISECONDS));
		objBase.unlockObj();
		assertTrue(lockedByOther.await(2, TimeUnit.SECONDS));
	}

	@Test
	public void sweepsIdleObject() throws Exception {
		HawkObjBase<HawkXID, String> idle = objMan.allocObject(xid, "idle");
		objMan.setObjTimeout(100);
		// Nothing has yet been idle for 100 ms, so nothing is swept.
		assertNull(objMan.removeTimeoutObj());

		Thread.sleep(200);
		HawkXID freshXid = HawkXID.valueOf(1, 101);
		// Allocated after the sleep, so it is younger than the 100 ms timeout and survives the
		// sweep.
		objMan.allocObject(freshXid, "fresh");

		assertEquals(Collections.singletonList("idle"), objMan.removeTimeoutObj());
		assertFalse(idle.isObjValid());
		assertNull(objMan.queryObject(xid));
		assertNotNull(objMan.queryObject(freshXid));
	}
}
