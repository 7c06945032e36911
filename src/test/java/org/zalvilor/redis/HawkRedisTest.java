package org.zalvilor.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.TestApps;
import org.zalvilor.db.nosql.dataland.HawkKvSqlFormater;
import org.zalvilor.db.nosql.dataland.HawkRedis2Mysql;

import redis.clients.jedis.Jedis;

/**
 * Redis jobs of an app (Redis and MariaDB on 127.0.0.1)
 */
public class HawkRedisTest {
	static final String URL = "jdbc:mysql://127.0.0.1:3306/hawktest?useSSL=false";
	/**
	 * Prefix for every key the tests write, matched as P + "*" on cleanup.
	 */
	static final String P = "hawktest:redis:";

	static TestApps.PlainApp app;
	static HawkRedisSession redis = new HawkRedisSession();

	@BeforeClass
	public static void startApp() throws Exception {
		app = TestApps.start(new TestApps.PlainApp(), new HawkAppCfg());
		// Host, port, 2000 ms timeout and two null settings; the tests that follow need this init
		// to succeed.
		assertTrue(redis.init("127.0.0.1", 6379, 2000, null, null));
		sql("DROP TABLE IF EXISTS dbtest_kv", "CREATE TABLE dbtest_kv (k VARCHAR(64) PRIMARY KEY, v VARCHAR(64))");
	}

	@AfterClass
	public static void stopApp() throws Exception {
		try (Jedis jedis = redis.getJedis()) {
			for (String key : jedis.keys(P + "*")) {
				jedis.del(key);
			}
		}
		sql("DROP TABLE IF EXISTS dbtest_kv");
		TestApps.stop(app);
	}

	/**
	 * string, counter, hash, list, sorted-set and set operations, with expiry where given
	 */
	@Test(timeout = 30000)
	public void sessionOperations() throws Exception {
		assertTrue(redis.setString(P + "s", "v", 100));
		assertEquals("v", redis.getString(P + "s"));
		// A new key counts up from 0, so adding 7 yields 7.
		assertEquals(7, redis.increaseBy(P + "n", 7, 100));
		assertEquals(1, redis.hSet(P + "h", "f", "x", 100));
		assertEquals(Collections.singletonMap("f", "x"), redis.hGetAll(P + "h"));
		// rPush returns the list length after the push: two items.
		assertEquals(Long.valueOf(2), redis.rPush(P + "l", 100, "a", "b"));
		assertEquals(Arrays.asList("a", "b"), redis.lRange(P + "l", 0, -1, 0));
		redis.zAdd(P + "z", 2, "two", 100);
		redis.zAdd(P + "z", 1, "one", 100);
		// zRevRange lists by descending score, so "two" (score 2) comes before "one" (score 1).
		assertEquals(Arrays.asList("two", "one"), Arrays.asList(redis.zRevRange(P + "z", 0, -1, 0).toArray()));
		assertEquals(Double.valueOf(2), redis.zScore(P + "z", "two", 0));
		redis.sAdd(P + "set", 100, "m");
		assertTrue(redis.sIsmember(P + "set", "m"));
		assertEquals(Long.valueOf(1), redis.sRem(P + "set", "m"));
		assertTrue(redis.setNx(P + "nx", "1"));
		assertFalse(redis.setNx(P + "nx", "2"));
		try (Jedis jedis = redis.getJedis()) {
			for (String key : Arrays.asList("s", "n", "h", "l", "z")) {
				// Keys written with an expiry of 100 must have a TTL in (0, 100].
				long ttl = jedis.ttl(P + key);
				assertTrue(key + " " + ttl, ttl > 0 && ttl <= 100);
			}
			// setNx was given no expiry, and Redis reports -1 for a key without a TTL.
			assertEquals(Long.valueOf(-1), jedis.ttl(P + "nx"));
		}
		assertEquals(1, redis.del(P + "nx"));
		assertFalse(redis.exists(P + "nx"));
	}

	/**
	 * A session whose first init found no server inits once one is reachable
	 */
	@Test(timeout = 30000)
	public void initAfterFailedInit() throws Exception {
		HawkRedisSession session = new HawkRedisSession();
		// A fresh free port has no listener, so this init fails; the next init on the same session
		// must still work.
		assertFalse(session.init("127.0.0.1", TestApps.freePort(), 2000, null, null));
		assertTrue(session.init("127.0.0.1", 6379, 2000, null, null));
		assertTrue(session.setString(P + "again", "v"));
	}

	/**
	 * A SET the server rejects (out of memory) is reported as failed
	 */
	@Test(timeout = 30000)
	public void rejectedSetFails() throws Exception {
		try (Jedis jedis = redis.getJedis()) {
			// configGet returns name/value pairs; index 1 is the current value, kept so finally
			// can restore it.
			String maxmemory = jedis.configGet("maxmemory").get(1);
			// A 1-byte limit is below what the server already holds, so it answers SET with an
			// out-of-memory error.
			jedis.configSet("maxmemory", "1");
			try {
				assertFalse(redis.setString(P + "oom", "v", 100));
				assertFalse(redis.setBytes(P + "oom", new byte[] { 1 }, 100));
			} finally {
				// Restored in finally so later tests can write even when an assertion above
				// failed.
				jedis.configSet("maxmemory", maxmemory);
			}
		}
	}

	/**
	 * HawkRedis2Mysql lands each key listed in the redis set into mysql through the formatter's
	 * update sql and removes it from the set
	 */
	@Test(timeout = 30000)
	public void redis2MysqlLandsKeys() throws Exception {
		HawkRedis2Mysql land = new HawkRedis2Mysql(new HawkKvSqlFormater() {
			@Override
			public String format(String key, String value) {
				// Each landed key becomes one row of its key and value.
				return "INSERT INTO dbtest_kv (k, v) VALUES ('" + key + "', '" + value + "')";
			}
		});
		// Empty password; the last argument names the Redis set that lists the keys to land.
		assertTrue(land.initRedis("127.0.0.1", 6379, 2000, "", P + "keys"));
		assertTrue(land.initMysql(URL, "hawk", "hawkpw"));
		redis.setString(P + "k1", "v1");
		redis.setString(P + "k2", "v2");
		// The set holds full key names, which become column k.
		redis.sAdd(P + "keys", 0, P + "k1", P + "k2");

		assertTrue(land.syncUpdate());
		// An empty set shows each landed key was removed from it.
		assertEquals(0, redis.sCard(P + "keys"));
		try (Connection conn = DriverManager.getConnection(URL, "hawk", "hawkpw");
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT k, v FROM dbtest_kv ORDER BY k")) {
			assertTrue(rs.next());
			assertEquals(P + "k1", rs.getString(1));
			assertEquals("v1", rs.getString(2));
			assertTrue(rs.next());
			assertEquals("v2", rs.getString(2));
		}
	}

	/**
	 * Runs the statements in order on one connection, which is closed afterwards.
	 */
	static void sql(String... sqls) throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, "hawk", "hawkpw");
				Statement stmt = conn.createStatement()) {
			for (String sql : sqls) {
				stmt.execute(sql);
			}
		}
	}
}
