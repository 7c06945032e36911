package org.zalvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.zalvilor.delay.HawkDelayAction;
import org.zalvilor.tickable.HawkTickable;

public class HawkAppTest {
	/**
	 * init from a HawkAppCfg, run: the main loop ticks a tickable, runs a delay action once and
	 * starts the network after the delay; onShutdown, called as the shutdown hook does, breaks the
	 * loop and returns once onClosed has closed the services
	 */
	@Test(timeout = 60000)
	public void lifecycle() throws Exception {
		HawkAppCfg cfg = new HawkAppCfg();
		cfg.tcpPort = TestApps.freePort();
		cfg.ioThreads = 1;
		// The network starts only after this delay, well before the one-second sleep ends.
		cfg.delayInitTime = 200;
		TestApps.PlainApp app = new TestApps.PlainApp();
		AtomicInteger ticks = new AtomicInteger();
		app.addTickable(new HawkTickable() {
			@Override
			public void onTick() {
				ticks.incrementAndGet();
			}
		});
		AtomicInteger actions = new AtomicInteger();
		AtomicLong actionAt = new AtomicLong();
		long addedAt = System.currentTimeMillis();
		app.addDelayAction(300, new HawkDelayAction() {
			@Override
			protected void doAction() {
				actionAt.set(System.currentTimeMillis());
				actions.incrementAndGet();
			}
		});
		TestApps.start(app, cfg);
		Thread.sleep(1000);
		assertTrue(ticks.get() > 5);
		assertEquals(1, actions.get());
		// The action must not run before its 300 ms delay has passed since it was added.
		assertTrue(actionAt.get() - addedAt >= 300);
		new Socket("127.0.0.1", cfg.tcpPort).close();

		app.onShutdown();
		// onShutdown returns only after the loop is closed.
		assertEquals(HawkApp.LOOP_CLOSED, app.loopState & HawkApp.LOOP_CLOSED);
		int seen = ticks.get();
		Thread.sleep(200);
		// Once the loop has closed, the tick count stays the same.
		assertEquals(seen, ticks.get());
	}
}
