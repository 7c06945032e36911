package org.zalvilor.app;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.zalvilor.delay.HawkDelayAction;
import org.zalvilor.xid.HawkXID;

/**
 * Test helper: starts a HawkApp the way an app's main does (init, then run), with the main loop
 * on a background thread, and stops it again. Each test class runs in its own JVM (one app per
 * process).
 */
public class TestApps {
	/**
	 * A plain app with no overrides
	 */
	public static class PlainApp extends HawkApp {
		public PlainApp() {
			super(HawkXID.valueOf(1, 1));
		}
	}

	/**
	 * Init the app from cfg, run its main loop on a thread, and wait until the loop ticks
	 */
	public static <T extends HawkApp> T start(T app, HawkAppCfg cfg) throws Exception {
		if (!app.init(cfg)) {
			throw new IllegalStateException("app init failed");
		}
		// the first main-loop tick runs this action
		CountDownLatch ticking = new CountDownLatch(1);
		// A delay of 0 makes the action run on the first tick. The latch then shows the loop is
		// running.
		app.addDelayAction(0, new HawkDelayAction() {
			@Override
			protected void doAction() {
				ticking.countDown();
			}
		});
		Thread loop = new Thread(app::run, "AppMain");
		// As a daemon, a loop that never ends cannot keep the test JVM alive.
		loop.setDaemon(true);
		loop.start();
		// The await result is ignored: after 20 s, start returns even if no tick came.
		ticking.await(20, TimeUnit.SECONDS);
		return app;
	}

	/**
	 * Break the main loop and wait until onClosed has run
	 */
	public static void stop(HawkApp app) throws Exception {
		app.breakLoop();
		long deadline = System.currentTimeMillis() + 20000;
		// stop gives up silently after 20 s, even if the loop never closed.
		while ((app.loopState & HawkApp.LOOP_CLOSED) == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
	}

	/**
	 * A free port on this machine
	 */
	public static int freePort() throws Exception {
		// Port 0 lets the OS choose. The socket closes on return, so the port is free but not
		// reserved.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
