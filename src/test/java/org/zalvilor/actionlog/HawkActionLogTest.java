/*
 * Checks the action log line format by starting a plain app with a server id, capturing System.err
 * while one action is logged, and matching fragments of the JSON.
 */
package org.zalvilor.actionlog;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.TestApps;

public class HawkActionLogTest {
	/**
	 * info writes one JSON line to the "Action" logger, prefixed with the app's server id
	 */
	@Test(timeout = 30000)
	public void infoWritesJsonLine() throws Exception {
		HawkAppCfg cfg = new HawkAppCfg();
		cfg.serverId = "42";
		TestApps.PlainApp app = TestApps.start(new TestApps.PlainApp(), cfg);
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The assertions read the log from System.err, so the stream is swapped before logging and
		// restored in finally even if info throws.
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			HawkActionLog.info(null, "shop", "buy", LogParams.valueOf("gold", 10));
		} finally {
			System.setErr(err);
			TestApps.stop(app);
		}
		String log = out.toString("UTF-8");
		assertTrue(log, log.contains("Action - [42] {"));
		assertTrue(log, log.contains("\"source\":\"shop\"") && log.contains("\"action\":\"buy\"")
				&& log.contains("\"data\":{\"gold\":\"10\"}"));
	}
}
