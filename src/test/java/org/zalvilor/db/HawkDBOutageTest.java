package org.zalvilor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.TestApps;
import org.zalvilor.db.HawkDBManagerTest.DbApp;
import org.zalvilor.db.testentity.TestRole;

/**
 * A database outage: the app reaches MariaDB through a loopback relay the test cuts and restores
 */
public class HawkDBOutageTest {
	static HawkDBManager db = HawkDBManager.getInstance();
	static DbApp app;
	static int port;
	static ServerSocket server;
	/**
	 * The accept thread adds sockets while cutRelay iterates and clears the list, so the list has
	 * to tolerate concurrent changes.
	 */
	static List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
	/**
	 * Text whose next relayed packet drops that connection instead of passing it on
	 */
	static volatile String dropOn;

	@BeforeClass
	public static void startApp() throws Exception {
		// The relay must be listening before the app starts, because the app's JDBC URL points at
		// the relay port rather than at MariaDB on 3306.
		Files.deleteIfExists(Paths.get("dbprop.json"));
		HawkDBManagerTest.sql("DROP TABLE IF EXISTS dbtest_role", TestRole.DDL);
		port = TestApps.freePort();
		openRelay();
		HawkAppCfg cfg = new HawkAppCfg();
		cfg.dbHbmXml = HawkDBManagerTest.HBM_XML;
		cfg.dbConnUrl = "jdbc:mysql://127.0.0.1:" + port + "/hawktest?useSSL=false";
		cfg.dbUserName = "hawk";
		cfg.dbPassWord = "hawkpw";
		cfg.entityPackages = HawkDBManagerTest.ENTITY_PACKAGE;
		cfg.dbAsyncPeriod = 100;
		cfg.dbThreads = 1;
		cfg.dbRiskCheckPeriod = 200;
		cfg.dbCacheInException = true;
		cfg.dbAutoPrimaryKey = true;
		// These timeouts bound how long a write over a cut relay can block, which keeps each
		// outage test well inside its 60 s limit.
		cfg.jdbcConnectTimeout = 2000;
		cfg.jdbcSocketTimeout = 5000;
		app = TestApps.start(new DbApp(), cfg);
		HawkDBManagerTest.waitFor(() -> app.schemeChecked);
	}

	@AfterClass
	public static void stopApp() throws Exception {
		try {
			TestApps.stop(app);
		} finally {
			cutRelay();
			HawkDBManagerTest.sql("DROP TABLE IF EXISTS dbtest_role");
		}
	}

	/**
	 * With dbCacheInException, writes failing while the server is unreachable are cached and
	 * replayed (on the manager thread itself with dbThreads 1) once the keep-alive sees it back
	 */
	@Test(timeout = 60000)
	public void cachesWritesAndReplays() throws Exception {
		TestRole up = new TestRole("up", 1);
		assertTrue(up.create(false));

		// The pooled connection breaks and new connects are refused, so the next writes fail and
		// go to the failed list.
		cutRelay();
		TestRole down = new TestRole("down", 2);
		down.create(false);
		up.setLevel(3);
		up.update(false);
		assertTrue(db.isDbInException());
		assertEquals(2, db.getFailedListSize());
		// The row for down must not exist yet, and up must still hold its old level, because
		// neither write has reached the server.
		assertEquals(-1, HawkDBManagerTest.level(down.getPrimaryKey()));
		assertEquals(1, HawkDBManagerTest.level(up.getPrimaryKey()));

		openRelay();
		HawkDBManagerTest.waitFor(() -> HawkDBManagerTest.level(down.getPrimaryKey()) == 2
				&& HawkDBManagerTest.level(up.getPrimaryKey()) == 3);
		assertFalse(db.isDbInException());
		assertEquals(0, db.getFailedListSize());
	}

	/**
	 * A cached write whose replay fails once more, as the connection drops again when the
	 * replay begins, is cached anew and lands after the next recovery
	 */
	@Test(timeout = 60000)
	public void replayThatFailsAgainIsCachedAnew() throws Exception {
		TestRole role = new TestRole("again", 1);
		assertTrue(role.create(false));

		cutRelay();
		role.setLevel(4);
		role.update(false);
		assertTrue(db.isDbInException());
		assertEquals(1, db.getFailedListSize());

		// This is set before the relay reopens, so the first replayed update packet drops its
		// connection. The wait below needs dropOn to be null again, which proves the drop
		// happened.
		dropOn = "update dbtest_role";
		openRelay();
		HawkDBManagerTest.waitFor(() -> dropOn == null && HawkDBManagerTest.level(role.getPrimaryKey()) == 4);
	}

	/**
	 * A batch whose connection drops as it writes fails, is cached and lands after recovery
	 */
	@Test(timeout = 60000)
	public void batchWhoseConnectionDropsIsCached() throws Exception {
		TestRole role = new TestRole("dropped", 1);
		// The relay stays open here, so only the connection carrying the insert is dropped. The
		// row then lands through the cache once the manager reconnects.
		dropOn = "insert into dbtest_role";
		assertFalse(HawkDBEntity.createAll(Arrays.asList(role)));
		HawkDBManagerTest.waitFor(() -> HawkDBManagerTest.level(role.getPrimaryKey()) == 1);
	}

	/**
	 * Listen on the port and relay each connection to MariaDB
	 */
	static void openRelay() throws Exception {
		server = new ServerSocket();
		// This lets the same port be bound again right after cutRelay closed it.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		// This is a local copy, so the accept thread keeps using its own listener and not a server
		// set by a later openRelay.
		ServerSocket listener = server;
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = listener.accept();
					Socket mysql = new Socket("127.0.0.1", 3306);
					// Both ends are registered so that cutRelay can close them.
					sockets.add(client);
					sockets.add(mysql);
					pump(client, mysql);
					pump(mysql, client);
				}
			} catch (Exception e) {
				// closed by cutRelay
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	static void pump(Socket from, Socket to) {
		Thread pump = new Thread(() -> {
			byte[] buf = new byte[8192];
			try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
				for (int n; (n = in.read(buf)) > 0;) {
					String drop = dropOn;
					// ISO-8859-1 maps each byte to exactly one char, so SQL text in the packet
					// matches byte for byte whatever other bytes surround it. A match is found
					// only within a single read.
					if (drop != null && new String(buf, 0, n, StandardCharsets.ISO_8859_1).contains(drop)) {
						// The marker is cleared first, so only one packet is dropped.
						dropOn = null;
						// Closing both ends breaks the JDBC connection and makes the opposite
						// pump's read fail, ending that thread too.
						from.close();
						to.close();
						break;
					}
					out.write(buf, 0, n);
				}
			} catch (Exception e) {
				// cut
			}
		});
		pump.setDaemon(true);
		pump.start();
	}

	/**
	 * Close the listener and every relayed connection
	 */
	static void cutRelay() throws Exception {
		// Closing the listener makes accept throw, which ends the accept thread.
		server.close();
		for (Socket socket : sockets) {
			socket.close();
		}
		sockets.clear();
	}
}
