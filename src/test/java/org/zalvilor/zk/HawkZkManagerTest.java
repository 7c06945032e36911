package org.zalvilor.zk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.TestApps;
import org.zalvilor.xid.HawkXID;

/**
 * ZooKeeper through an app started with ZooKeeper settings, against curator-test's TestingServer
 * (a real ZooKeeper in this JVM, on loopback).
 */
public class HawkZkManagerTest {
	/**
	 * Records the root node given to saveZkConfig and adds a TreeCache listener in addZkListener
	 */
	static class ZkApp extends HawkApp {
		volatile String savedZkPath;
		/**
		 * The TreeCache listener adds events on ZooKeeper client threads while the test iterates,
		 * hence a copy-on-write list.
		 */
		final List<TreeCacheEvent> events = new CopyOnWriteArrayList<>();

		ZkApp() {
			super(HawkXID.valueOf(1, 1));
		}

		@Override
		public void saveZkConfig(String zkPath, String filePath) {
			savedZkPath = zkPath;
		}

		@Override
		public void addZkListener() {
			HawkZkManager.getInstance().addListener((client, event) -> events.add(event));
		}
	}

	private static TestingServer server;
	private static ZkApp app;

	@BeforeClass
	public static void start() throws Exception {
		// Three free ports for the client, election and quorum. clientPortAddress binds the client
		// port to loopback only.
		InstanceSpec spec = new InstanceSpec(null, TestApps.freePort(), TestApps.freePort(), TestApps.freePort(), true, 1, -1, -1,
				Collections.singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1");
		server = new TestingServer(spec, true);
		HawkAppCfg cfg = new HawkAppCfg();
		cfg.zkAddress = "127.0.0.1:" + spec.getPort();
		cfg.zkRootNode = "/hawk";
		cfg.cfgFromZk = true;
		cfg.zkCfgToDisk = true;
		app = TestApps.start(new ZkApp(), cfg);
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			// onClosed closes the client: the node that exists is no longer seen
			assertTrue(HawkZkManager.getInstance().exist("/hawk"));
			TestApps.stop(app);
			// After the app stops, exist reports false even though the node is still on the
			// server.
			assertFalse(HawkZkManager.getInstance().exist("/hawk"));
		} finally {
			server.close();
		}
	}

	/**
	 * Waits until the node exists (creation runs in the background)
	 */
	private static void awaitNode(String path) throws Exception {
		// Waits up to 200 × 50 ms = 10 s.
		for (int i = 0; i < 200 && !HawkZkManager.getInstance().exist(path); i++) {
			Thread.sleep(50);
		}
		assertTrue(path, HawkZkManager.getInstance().exist(path));
	}

	/**
	 * init joins the client from the app's settings: saveZkConfig gets the root node and the
	 * listener addZkListener adds hears a node created under it
	 */
	@Test(timeout = 30000)
	public void appJoinsZooKeeper() throws Exception {
		assertEquals("/hawk", app.savedZkPath);
		HawkZkManager.getInstance().createNodeData("/hawk/watch", "w", CreateMode.PERSISTENT);
		awaitNode("/hawk/watch");
		boolean heard = false;
		// The event arrives asynchronously. Wait up to the same 10 s for it.
		for (int i = 0; i < 200 && !heard; i++) {
			for (TreeCacheEvent event : app.events) {
				heard |= event.getType() == TreeCacheEvent.Type.NODE_ADDED && event.getData().getPath().equals("/hawk/watch");
			}
			Thread.sleep(50);
		}
		assertTrue(heard);
	}

	/**
	 * create, read, list children with relative and absolute paths (nodes without data left out),
	 * delete a subtree; a missing node reads null and does not delete
	 */
	@Test(timeout = 30000)
	public void nodes() throws Exception {
		HawkZkManager zk = HawkZkManager.getInstance();
		assertTrue(zk.createNodeData("/hawk/cfg/a.xml", "A", CreateMode.PERSISTENT));
		assertTrue(zk.createNodeData("/hawk/cfg/sub/b.xml", "B", CreateMode.PERSISTENT));
		awaitNode("/hawk/cfg/a.xml");
		awaitNode("/hawk/cfg/sub/b.xml");
		assertArrayEquals("A".getBytes(StandardCharsets.UTF_8), zk.getData("/hawk/cfg/a.xml"));

		// False gives keys relative to the given path, such as "/a.xml".
		Map<String, byte[]> relative = zk.getAllChildrenData("/hawk/cfg", false);
		// Two, not three: "/sub" exists only as a parent without data and is left out.
		assertEquals(2, relative.size());
		assertArrayEquals("B".getBytes(StandardCharsets.UTF_8), relative.get("/sub/b.xml"));
		assertTrue(relative.containsKey("/a.xml"));
		Map<String, byte[]> absolute = zk.getAllChildrenData("/hawk/cfg", true);
		assertEquals(2, absolute.size());
		assertTrue(absolute.containsKey("/hawk/cfg/a.xml") && absolute.containsKey("/hawk/cfg/sub/b.xml"));

		// Deletes the node together with its children.
		assertTrue(zk.deleteNode("/hawk/cfg"));
		assertFalse(zk.exist("/hawk/cfg/sub/b.xml"));
		assertNull(zk.getData("/hawk/cfg/a.xml"));
		// The node is gone, so a second delete returns false.
		assertFalse(zk.deleteNode("/hawk/cfg"));
	}
}
