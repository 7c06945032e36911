package org.zalvilor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.hibernate.Session;
import org.hibernate.stat.Statistics;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.TestApps;
import org.zalvilor.db.testentity.TestRole;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mysql.jdbc.ConnectionProperties;

/**
 * The ORM jobs of an app started with database settings (MariaDB on 127.0.0.1, database hawktest)
 */
public class HawkDBManagerTest {
	static final String URL = "jdbc:mysql://127.0.0.1:3306/hawktest?useSSL=false";
	static final String HBM_XML = "example/cfg/hibernate.cfg.xml";
	static final String ENTITY_PACKAGE = "org.zalvilor.db.testentity";

	static HawkAppCfg cfg;
	static DbApp app;

	/**
	 * An app that notes when run has built the session factory and passed the scheme check
	 */
	static class DbApp extends TestApps.PlainApp {
		/**
		 * volatile because the app's loop thread sets it and the test thread polls it in waitFor.
		 */
		volatile boolean schemeChecked;

		@Override
		protected void onAppRunning() {
			schemeChecked = true;
		}
	}
	static HawkDBManager db = HawkDBManager.getInstance();

	@BeforeClass
	public static void startApp() throws Exception {
		// Deleting dbprop.json makes the start record its ids afresh. startsFromSettings then
		// reads them back.
		Files.deleteIfExists(Paths.get("dbprop.json"));
		sql("DROP TABLE IF EXISTS dbtest_role", TestRole.DDL, "DROP TABLE IF EXISTS dbtest_seq",
				"CREATE TABLE dbtest_seq (id BIGINT AUTO_INCREMENT PRIMARY KEY, note VARCHAR(32))");
		cfg = new HawkAppCfg();
		cfg.dbHbmXml = HBM_XML;
		cfg.dbConnUrl = URL;
		cfg.dbUserName = "hawk";
		cfg.dbPassWord = "hawkpw";
		cfg.entityPackages = ENTITY_PACKAGE;
		cfg.dbAsyncPeriod = 300;
		cfg.dbThreads = 2;
		// Lets create give each new entity a primary key, which tests read through getPrimaryKey
		// right after create.
		cfg.dbAutoPrimaryKey = true;
		cfg.dbSchemeCheck = true;
		// startsFromSettings expects this 3000 to show up as the driver connection's socket
		// timeout.
		cfg.jdbcSocketTimeout = 3000;
		app = TestApps.start(new DbApp(), cfg);
		// Holds the tests back until onAppRunning has run.
		waitFor(() -> app.schemeChecked);
	}

	/**
	 * Shutting the app down lands an async update still queued for far later
	 */
	@AfterClass
	public static void stopApp() throws Exception {
		try {
			TestRole role = new TestRole("late", 1);
			assertTrue(role.create(false));
			// A 600000 period keeps the queued update from landing on its own while the test runs,
			// so only the shutdown can write it.
			db.setAsyncPeriod(600000);
			role.setLevel(9);
			assertTrue(role.update(true));
			// Still 1 here: the async update has not been written yet.
			assertEquals(1, level(role.getPrimaryKey()));

			TestApps.stop(app);
			// Level 9 after stop shows that stopping the app wrote the queued update.
			assertEquals(9, level(role.getPrimaryKey()));
		} finally {
			sql("DROP TABLE IF EXISTS dbtest_role", "DROP TABLE IF EXISTS dbtest_seq");
		}
	}

	/**
	 * run built the session factory and passed the scheme check, which a missing column fails;
	 * the app's jdbc socket timeout reaches the driver; dbprop.json keeps the @IndexProp ids
	 */
	@Test(timeout = 60000)
	public void startsFromSettings() throws Exception {
		assertNotNull(db.getSessionFactory());
		assertTrue(db.dbSchemeCheck());
		// Without the level column the scheme check fails. The column is added back in finally so
		// the later tests still have it.
		sql("ALTER TABLE dbtest_role DROP COLUMN level");
		try {
			assertFalse(db.dbSchemeCheck());
		} finally {
			sql("ALTER TABLE dbtest_role ADD COLUMN level INT NOT NULL DEFAULT 0");
		}

		Session session = db.getSession();
		// unwrap reaches the MySQL driver's own connection properties, where the app's socket
		// timeout is set.
		session.doWork(conn -> assertEquals(3000, conn.unwrap(ConnectionProperties.class).getSocketTimeout()));
		session.close();

		String props = new String(Files.readAllBytes(Paths.get("dbprop.json")), StandardCharsets.UTF_8);
		JSONObject roleProps = JSON.parseObject(props).getJSONObject("TestRole");
		// The file records 2 as level's @IndexProp id.
		assertEquals(2, roleProps.getIntValue("level"));
		roleProps.put("level", 7);
		// Changing the recorded id to 7 makes init fail. Writing the original bytes back makes it
		// succeed again.
		Files.write(Paths.get("dbprop.json"), JSON.toJSONString(JSON.parseObject(props).fluentPut("TestRole", roleProps)).getBytes(StandardCharsets.UTF_8));
		assertFalse(db.init(HBM_XML, URL, "hawk", "hawkpw", ENTITY_PACKAGE));
		Files.write(Paths.get("dbprop.json"), props.getBytes(StandardCharsets.UTF_8));
		assertTrue(db.init(HBM_XML, URL, "hawk", "hawkpw", ENTITY_PACKAGE));
	}

	/**
	 * create, read back, update and delete, synchronously and through the async queue; each
	 * write is seen from another connection
	 */
	@Test(timeout = 60000)
	public void entityWrites() throws Exception {
		TestRole role = new TestRole("sync", 1);
		assertTrue(role.create(false));
		String id = role.getPrimaryKey();
		// HQL with one positional parameter bound to the id.
		List<TestRole> read = db.query("from TestRole where id = ?", id);
		assertEquals("sync", read.get(0).getName());
		assertEquals(1, level(id));
		role.setLevel(2);
		assertTrue(role.update(false));
		assertEquals(2, level(id));
		assertTrue(role.delete(false));
		// -1 from level means the row is gone.
		assertEquals(-1, level(id));

		TestRole async = new TestRole("async", 1);
		assertTrue(async.create(true));
		// Async writes land later, after an async period, so each one is awaited by polling.
		waitFor(() -> level(async.getPrimaryKey()) == 1);
		async.setLevel(5);
		assertTrue(async.update(true));
		waitFor(() -> level(async.getPrimaryKey()) == 5);
		assertTrue(async.delete(true));
		waitFor(() -> level(async.getPrimaryKey()) == -1);
	}

	/**
	 * createAll and deleteAll write in one transaction: one failing row rolls back the others
	 */
	@Test(timeout = 60000)
	public void batchWrites() throws Exception {
		TestRole a = new TestRole("batch", 1);
		TestRole b = new TestRole("batch", 2);
		assertTrue(HawkDBEntity.createAll(Arrays.asList(a, b)));
		assertEquals(2, level(b.getPrimaryKey()));

		TestRole c = new TestRole("batch", 3);
		TestRole dup = new TestRole("dup", 4);
		// dup shares a's key, so its insert fails and the whole batch rolls back, leaving c
		// unwritten.
		dup.setPrimaryKey(a.getPrimaryKey());
		assertFalse(HawkDBEntity.createAll(Arrays.asList(c, dup)));
		assertEquals(-1, level(c.getPrimaryKey()));

		TestRole ghost = new TestRole("ghost", 5);
		ghost.setPrimaryKey("ghost");
		ghost.setCreateTime(1);
		// ghost has no row, so deleteAll fails and a's delete is rolled back with it, leaving a's
		// row in place.
		assertFalse(HawkDBEntity.deleteAll(Arrays.asList(a, ghost)));
		assertEquals(1, level(a.getPrimaryKey()));

		List<TestRole> rows = db.query("from TestRole where name = ?", "batch");
		assertEquals(2, rows.size());
		// Removes the two remaining "batch" rows, a and b.
		assertTrue(HawkDBEntity.deleteAll(rows));
		assertEquals(-1, level(a.getPrimaryKey()));
		assertEquals(-1, level(b.getPrimaryKey()));
	}

	/**
	 * raw sql: select mapped to an entity class, update with parameters, insert returning the
	 * generated key, and a batch that commits or rolls back as a whole
	 */
	@Test(timeout = 60000)
	public void rawSql() throws Exception {
		// executeUpdate returns the number of rows changed, 1 for this insert.
		assertEquals(1, db.executeUpdate("INSERT INTO dbtest_role (id, name, level) VALUES (?, ?, ?)", "raw1", "raw", 3));
		List<TestRole> roles = db.executeQuery("SELECT * FROM dbtest_role WHERE name = 'raw'", TestRole.class);
		assertEquals(1, roles.size());
		assertEquals(3, roles.get(0).getLevel());

		long key = db.executeInsert("INSERT INTO dbtest_seq (note) VALUES ('a')").get(0);
		// The auto-increment key of the next insert is one more than the key just returned, so a
		// key of 5 means the list [6].
		assertEquals(Arrays.asList(key + 1), db.executeInsert("INSERT INTO dbtest_seq (note) VALUES ('b')"));

		// The second statement reuses an existing key and fails, so the update before it is rolled
		// back too and level stays 3.
		assertFalse(db.executeBatch(Arrays.asList("UPDATE dbtest_role SET level = 4 WHERE id = 'raw1'",
				"INSERT INTO dbtest_seq (id, note) VALUES (" + key + ", 'dup')")));
		assertEquals(3, level("raw1"));
		assertTrue(db.executeBatch(Arrays.asList("UPDATE dbtest_role SET level = 4 WHERE id = 'raw1'",
				"DELETE FROM dbtest_seq WHERE id = " + key)));
		assertEquals(4, level("raw1"));
	}

	/**
	 * A query, update or batch that throws still closes its session
	 */
	@Test(timeout = 60000)
	public void failedOpsCloseSessions() throws Exception {
		Statistics stats = db.getSessionFactory().getStatistics();
		// Counting starts from zero here, so the numbers cover only the failing calls below.
		stats.clear();
		stats.setStatisticsEnabled(true);
		try {
			assertNull(db.query("from NoSuchEntity"));
			assertNull(db.executeQuery("SELECT nothing FROM dbtest_role", null));
			// An entity that was never created has no primary key, so its update fails.
			assertFalse(new TestRole("noid", 1).update(false));
			TestRole a = new TestRole("close", 1);
			assertTrue(a.create(false));
			TestRole dup = new TestRole("close", 2);
			dup.setPrimaryKey(a.getPrimaryKey());
			assertFalse(HawkDBEntity.createAll(Arrays.asList(dup)));
			assertFalse(db.executeBatch(Arrays.asList("UPDATE nothing SET x = 1")));
			// Some sessions may close after the call returns, so the test polls until every opened
			// session has been closed.
			waitFor(() -> stats.getSessionOpenCount() <= stats.getSessionCloseCount());
		} finally {
			stats.setStatisticsEnabled(false);
		}
	}

	/**
	 * saveOrUpdate on a session of the manager inserts a new entity
	 */
	@Test(timeout = 60000)
	public void saveOrUpdateInsertsNewEntity() throws Exception {
		TestRole role = new TestRole("fresh", 6);
		role.setPrimaryKey("fresh1");
		Session session = db.getSession();
		// The key is set by hand and no row exists, so saveOrUpdate inserts. flush sends the
		// insert before the session closes.
		session.saveOrUpdate(role);
		session.flush();
		session.close();
		assertEquals(6, level("fresh1"));
	}

	/**
	 * The level of a role row read on a connection of its own, -1 without the row
	 */
	static int level(String id) {
		try (Connection conn = DriverManager.getConnection(URL, "hawk", "hawkpw");
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT level FROM dbtest_role WHERE id = '" + id + "'")) {
			// Returns -1 when no row has this id.
			return rs.next() ? rs.getInt(1) : -1;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the statements in order on one fresh connection and stops at the first one that throws.
	 */
	static void sql(String... sqls) throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, "hawk", "hawkpw");
				Statement stmt = conn.createStatement()) {
			for (String sql : sqls) {
				stmt.execute(sql);
			}
		}
	}

	static void waitFor(BooleanSupplier check) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!check.getAsBoolean()) {
			// Fails the test once the 20 s deadline passes without the check becoming true.
			assertTrue(System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}
}
