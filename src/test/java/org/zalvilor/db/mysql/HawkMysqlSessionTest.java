/*
 * Runs HawkMysqlSession against a live MariaDB on loopback port 3306, inside an app started once
 * for the class. A session whose init is refused must then throw on a query, not return a result.
 * A working session creates a scratch table, inserts a row, updates it by the returned key, reads
 * it back from a second thread and runs a query past its timeout. The table is dropped and the
 * session closed in a finally block, so a failed assertion still leaves no scratch table behind.
 */
package org.zalvilor.db.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.TestApps;
import org.zalvilor.db.mysql.result.HawkMysqlResult;

/**
 * HawkMysqlSession, plain JDBC of an app (MariaDB on 127.0.0.1)
 */
public class HawkMysqlSessionTest {
	/**
	 * useSSL=false keeps the driver from negotiating TLS with the local server.
	 */
	static final String URL = "jdbc:mysql://127.0.0.1:3306/hawktest?useSSL=false";

	static TestApps.PlainApp app;

	@BeforeClass
	public static void startApp() throws Exception {
		// Default HawkAppCfg with no database settings; the session gets its URL and credentials
		// directly in init.
		app = TestApps.start(new TestApps.PlainApp(), new HawkAppCfg());
	}

	@AfterClass
	public static void stopApp() throws Exception {
		TestApps.stop(app);
	}

	/**
	 * a wrong password fails init, and a query then throws an SQLException; insert returns the key, query takes parameters and a
	 * timeout, update writes, and each thread works on a connection of its own
	 */
	@Test(timeout = 30000)
	public void sessionJobs() throws Exception {
		HawkMysqlSession denied = new HawkMysqlSession();
		assertFalse(denied.init(URL, "hawk", "wrong"));
		try {
			denied.executeQuery("SELECT 1", 0);
			fail("query ran without a connection");
		} catch (SQLException e) {
			// no connection
		}

		HawkMysqlSession session = new HawkMysqlSession();
		assertTrue(session.init(URL, "hawk", "hawkpw"));
		try {
			session.executeUpdate("DROP TABLE IF EXISTS dbtest_msession", 0);
			session.executeUpdate("CREATE TABLE dbtest_msession (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(32))", 0);
			// The key from executeInsert goes straight back as the WHERE parameter, so the update
			// only lands if the generated key round-trips.
			Object id = session.executeInsert("INSERT INTO dbtest_msession (name) VALUES (?)", new Object[] { "a" }, 5000);
			session.executeUpdate("UPDATE dbtest_msession SET name = ? WHERE id = ?", new Object[] { "b", id }, 5000);

			AtomicReference<HawkMysqlResult> other = new AtomicReference<HawkMysqlResult>();
			Thread thread = new Thread(() -> {
				try {
					// Runs on a thread other than the one that made the calls above, which is what
					// makes the session open a second connection.
					other.set(session.executeQuery("SELECT name FROM dbtest_msession WHERE id = ?", new Object[] { id }, 5000));
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			});
			thread.start();
			thread.join(10000);
			assertEquals("b", other.get().getRowData(0).getDataByName("name"));
			// Two entries: the main thread's connection and the one opened for the helper thread.
			assertEquals(2, session.connections.size());

			try {
				// SLEEP(5) against a 1000 ms timeout must throw after about a second instead of
				// returning after five.
				session.executeQuery("SELECT SLEEP(5)", null, 1000);
				fail("query outlived its timeout");
			} catch (SQLException e) {
				// timed out
			}
		} finally {
			session.executeUpdate("DROP TABLE IF EXISTS dbtest_msession", 0);
			session.close();
		}
	}
}
