package org.zalvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.zalvilor.tickable.HawkTickable;

public class HawkAppTest {
	/**
	 * init from a HawkAppCfg, run: the main loop ticks a tickable and starts the network after the
	 * delay; breakLoop ends the loop and onClosed closes the services
	 */
	@Test
	public void lifecycle() throws Exception {
		HawkAppCfg cfg = new HawkAppCfg();
		cfg.tcpPort = TestApps.freePort();
		cfg.ioThreads = 1;
		cfg.delayInitTime = 200;
		TestApps.PlainApp app = new TestApps.PlainApp();
		AtomicInteger ticks = new AtomicInteger();
		app.addTickable(new HawkTickable() {
			@Override
			public void onTick() {
				ticks.incrementAndGet();
			}
		});
		TestApps.start(app, cfg);
		Thread.sleep(1000);
		assertTrue(ticks.get() > 5);
		new Socket("127.0.0.1", cfg.tcpPort).close();

		TestApps.stop(app);
		assertEquals(HawkApp.LOOP_CLOSED, app.loopState & HawkApp.LOOP_CLOSED);
		int seen = ticks.get();
		Thread.sleep(200);
		assertEquals(seen, ticks.get());
	}
}
