/*
 * Schedules one alarm 1.5 seconds ahead on the started timer manager, records when the listener
 * runs, and stops the manager in finally so later tests find it stopped.
 */
package org.zalvilor.timer;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.zalvilor.os.HawkTime;

public class HawkTimerManagerTest {
	@Test
	public void listenerIsCalledAtItsTime() throws Exception {
		final CountDownLatch rung = new CountDownLatch(1);
		final AtomicLong rungAt = new AtomicLong();
		HawkTimerListener listener = new HawkTimerListener() {
			@Override
			protected void handleAlarm(HawkTimerEntry entry) {
				rungAt.set(HawkTime.getMillisecond());
				rung.countDown();
			}
		};

		HawkTimerManager.getInstance().init(true);
		long time = HawkTime.getMillisecond() + 1500;
		HawkTimerManager.getInstance().addAlarm(time, 0, listener);
		try {
			// Only handleAlarm counts the latch down, so the five-second wait leaves room for the
			// 1.5-second delay.
			assertTrue(rung.await(5, TimeUnit.SECONDS));
			// Not before its time, and within the waiter's polling after it.
			assertTrue(rungAt.get() >= time);
			assertTrue(rungAt.get() - time < 1000);
		} finally {
			HawkTimerManager.getInstance().stop();
		}
	}
}
