package org.zalvilor.config.fail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.TestApps;
import org.zalvilor.config.HawkConfigBase;
import org.zalvilor.config.HawkConfigManager;

public class HawkConfigFailTest {
	static final String FILE = "target/cfgtest/fail.xml";
	/**
	 * This package holds only CountCfg, so the tables in HawkConfigTest are never loaded here.
	 */
	static final String PACKAGE = "org.zalvilor.config.fail";

	@HawkConfigManager.XmlResource(file = FILE)
	public static class CountCfg extends HawkConfigBase {
		@Id
		int id;
		int count;
	}

	static void write(String records) throws Exception {
		new File(FILE).getParentFile().mkdirs();
		Files.write(new File(FILE).toPath(), ("<data>" + records + "</data>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A duplicate key makes the app refuse to start; a value that does not fit its field fails
	 * the load; the same table with sound values loads
	 */
	@Test
	public void badTableFailsInit() throws Exception {
		// Two records share id 1.
		write("<a id='1' count='1'/><a id='1' count='2'/>");
		HawkAppCfg cfg = new HawkAppCfg();
		cfg.configPackages = PACKAGE;
		// A table that fails to load stops the whole app init, not just the table.
		assertFalse(new TestApps.PlainApp().init(cfg));

		// "many" cannot fill the int field count.
		write("<a id='1' count='many'/>");
		assertFalse(HawkConfigManager.getInstance().init(PACKAGE));

		write("<a id='1' count='1'/><a id='2' count='2'/>");
		assertTrue(HawkConfigManager.getInstance().init(PACKAGE));
	}
}
