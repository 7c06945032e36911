/*
 * Starts an app that loads two XML tables from target/cfgtest, with debug and a config modify
 * check switched on, then tests reading, reloading and in-memory change detection. ItemCfg is
 * keyed by its id. ShopCfg is keyed by shopId and slot together. After start, a reload listener
 * logs a before and an after event for each reloaded class, and ConfigApp logs each class passed
 * to onConfigReload. Both logs are cleared before every test.
 */
package org.zalvilor.config.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.TestApps;
import org.zalvilor.config.HawkConfigBase;
import org.zalvilor.config.HawkConfigManager;
import org.zalvilor.config.HawkConfigReloadListener;
import org.zalvilor.config.HawkConfigStorage;
import org.zalvilor.config.HawkReloadable;

/**
 * Config tables loaded by a started app: read by key and iteration, reloaded, and checked for
 * changes in memory with debug on.
 */
public class HawkConfigTest {
	static final String ITEM_FILE = "target/cfgtest/item.xml";

	@HawkConfigManager.XmlResource(file = ITEM_FILE)
	public static class ItemCfg extends HawkConfigBase {
		@Id
		int id;
		String name;
		int price;
	}

	/**
	 * CombineId makes the key the list of shopId and slot in that order, so (1, 2) finds a row and
	 * (2, 1) finds none.
	 */
	@HawkConfigManager.XmlResource(file = "target/cfgtest/shop.xml")
	@HawkConfigBase.CombineId(fields = { "shopId", "slot" })
	public static class ShopCfg extends HawkConfigBase {
		int shopId;
		int slot;
		long itemId;
	}

	public static class ConfigApp extends TestApps.PlainApp {
		/**
		 * onConfigReload adds the class of each table it is given. Concurrent, because the test
		 * thread both reads and clears it.
		 */
		final List<Class<?>> reloaded = new CopyOnWriteArrayList<Class<?>>();

		@Override
		public boolean onConfigReload(HawkConfigStorage storage) {
			reloaded.add(storage.getConfigClass());
			return true;
		}
	}

	static ConfigApp app;
	static final List<String> events = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startApp() throws Exception {
		write(ITEM_FILE, "<a id='1' name='sword' price='10'/><a id='2' name='shield' price='20'/>");
		write("target/cfgtest/shop.xml", "<s shopId='1' slot='1' itemId='10'/><s shopId='1' slot='2' itemId='20'/>");
		HawkAppCfg cfg = new HawkAppCfg();
		cfg.configPackages = "org.zalvilor.config.tables";
		// debug together with configModifyCheck is what lets recordChangedInMemoryIsReported see
		// an edited record.
		cfg.debug = true;
		cfg.configModifyCheck = 1;
		app = TestApps.start(new ConfigApp(), cfg);
		// The listener is added only after the app has started, so the first load leaves no
		// events.
		HawkConfigManager.getInstance().addReloadListener(new HawkConfigReloadListener() {
			@Override
			public void beforReload(Class<? extends HawkReloadable> configClass) {
				events.add("before " + configClass.getSimpleName());
			}

			@Override
			public void afterReload(Class<? extends HawkReloadable> configClass) {
				events.add("after " + configClass.getSimpleName());
			}
		});
	}

	@AfterClass
	public static void stopApp() throws Exception {
		TestApps.stop(app);
	}

	static void write(String file, String records) throws Exception {
		new File(file).getParentFile().mkdirs();
		Files.write(new File(file).toPath(), ("<data>" + records + "</data>").getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void clearEvents() {
		events.clear();
		app.reloaded.clear();
	}

	@Test
	public void tablesReadByKeyAndIteration() {
		HawkConfigManager manager = HawkConfigManager.getInstance();
		assertEquals("sword", manager.getConfigByKey(ItemCfg.class, 1).name);
		assertEquals(20, manager.getConfigByKey(ItemCfg.class, 2).price);
		List<Integer> ids = new ArrayList<Integer>();
		for (ItemCfg item : manager.getConfigIterator(ItemCfg.class)) {
			ids.add(item.id);
		}
		assertEquals(Arrays.asList(1, 2), ids);

		assertEquals(20L, manager.getConfigByKey(ShopCfg.class, Arrays.asList(1, 2)).itemId);
		assertNull(manager.getConfigByKey(ShopCfg.class, Arrays.asList(2, 1)));
	}

	@Test
	public void reloadCallsListenersAndApp() throws Exception {
		// Rewrites the file with sword's price raised from 10 to 15.
		write(ITEM_FILE, "<a id='1' name='sword' price='15'/><a id='2' name='shield' price='20'/>");
		assertTrue(app.reloadConfigData(Collections.singletonList(ITEM_FILE)));
		assertEquals(Arrays.asList("before ItemCfg", "after ItemCfg"), events);
		assertEquals(Collections.singletonList(ItemCfg.class), app.reloaded);
		assertEquals(15, HawkConfigManager.getInstance().getConfigByKey(ItemCfg.class, 1).price);

		// A path that no table is loaded from makes reloadConfigData return false.
		assertFalse(app.reloadConfigData(Collections.singletonList("cfg/none.xml")));
	}

	@Test
	public void recordChangedInMemoryIsReported() {
		// Changes the cached record directly, not the file.
		HawkConfigManager.getInstance().getConfigByKey(ItemCfg.class, 2).price = 999;
		try {
			// With the check on, the next lookup of the changed record throws and reloads its
			// table. The reload logs the before and after events, and reading from the file brings
			// price 20 back.
			HawkConfigManager.getInstance().getConfigByKey(ItemCfg.class, 2);
			fail("changed record not reported");
		} catch (RuntimeException e) {
			// expected
		}
		assertEquals(Arrays.asList("before ItemCfg", "after ItemCfg"), events);
		assertEquals(20, HawkConfigManager.getInstance().getConfigByKey(ItemCfg.class, 2).price);
	}
}
