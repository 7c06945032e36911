/*
 * Plain-JDBC MySQL access that gives each thread its own HawkMysqlConnection, kept in a map keyed
 * by thread id and opened on that thread's first use. init must run before any query, since it
 * loads the driver and stores the URL and credentials; it also opens the calling thread's
 * connection as a check. When an app exists the session joins its tick loop, and each tick keeps
 * every stored connection alive. The query, update and insert calls bind parameters, apply a
 * timeout, close the statement and log any call slower than the configured database op timeout.
 */
package org.zalvilor.db.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.db.mysql.result.HawkMysqlResult;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.os.HawkTime;
import org.zalvilor.tickable.HawkTickable;

public class HawkMysqlSession extends HawkTickable {
	
	/**
	 * Stored by init and reused whenever another thread opens its own connection.
	 */
	private String dbUrl;
	private String dbUser;
	private String dbPwd;
	/**
	 * A concurrent map, because the tick thread iterates it while query threads add their own
	 * connections.
	 */
	ConcurrentHashMap<Long, HawkMysqlConnection> connections = new ConcurrentHashMap<>();
	
	public HawkMysqlSession() {
		// Without an app instance the session is never ticked, so no keep-alive runs.
		if (HawkApp.getInstance() != null) {
			HawkApp.getInstance().addTickable(this);
		}
	}
	
	public boolean init(String dbUrl, String dbUser, String dbPwd) {		
		try {
			// Loading the driver class lets DriverManager find it; if that fails, init returns
			// false before any settings are stored.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (Exception e) {
			HawkException.catchException(e);
			return false;
		}
		
		try {
			this.dbUrl = dbUrl;
			this.dbUser = dbUser;
			this.dbPwd = dbPwd;
			if (getConnection() == null) {
				return false;
			}
		} catch (Exception e) {
			HawkException.catchException(e);
			return false;
		}
		
		return true;
	}
	
	public void close() {
		try {
			// Closes every thread's connection, then empties the map so later calls open new ones.
			Iterator<Entry<Long, HawkMysqlConnection>> iterator = connections.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Long, HawkMysqlConnection> entry = iterator.next();
				entry.getValue().close();
			}
			connections.clear();
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	public HawkMysqlConnection getConnection() {
		// Keyed by the calling thread's id, so two threads never share a connection.
		long threadId = HawkOSOperator.getThreadId();
		HawkMysqlConnection connection = connections.get(threadId);
		if (connection != null) {
			return connection;
		}
		
		connection = new HawkMysqlConnection();
		// Only a connection that opened is cached; on failure nothing is stored and the next call
		// tries again.
		if (connection.init(dbUrl, dbUser, dbPwd)) {
			connections.put(threadId, connection);
			return connection;
		}
		
		return null;
	}
	
	/**
	 * This thread's connection for a query or update; throws an SQLException when it cannot be
	 * opened.
	 */
	private HawkMysqlConnection getOpConnection() throws SQLException {
		HawkMysqlConnection connection = getConnection();
		if (connection == null) {
			throw new SQLException("mysql session no connection, url: " + dbUrl);
		}
		return connection;
	}
	
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void onTick() {
		try {
			// Iteration over the concurrent map is weakly consistent, so a connection added during
			// a tick may or may not be kept alive this round.
			Iterator<Entry<Long, HawkMysqlConnection>> iterator = connections.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Long, HawkMysqlConnection> entry = iterator.next();
				entry.getValue().keepAlive();
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}

	public HawkMysqlResult executeQuery(String sql, int queryTimeout) throws SQLException {
		return executeQuery(sql, null, queryTimeout);
	}
	
	public HawkMysqlResult executeQuery(String sql, Object[] params, int queryTimeout) throws SQLException {
		long startTime = HawkTime.getMillisecond();
		PreparedStatement stmt = null;
		
		try {
			// Parameters bind in array order from index 1, so {5, "a"} sets the first placeholder
			// to 5 and the second to "a".
			stmt = getOpConnection().prepareStatement(sql);
			if (params != null) {
				int index = 1;
				for (Object o : params) {
					stmt.setObject(index++, o);
				}
			}
			
			// queryTimeout is in milliseconds while JDBC takes whole seconds, so 2500 becomes 2,
			// and anything below 1000 becomes 0, which JDBC treats as no limit.
			if (queryTimeout > 0) {
				stmt.setQueryTimeout(queryTimeout / 1000);
			}

			HawkMysqlResult result = new HawkMysqlResult();
			// If the result cannot be built from the rows, the caller gets null instead of an
			// exception.
			if (!result.init(stmt.executeQuery())) {
				return null;
			}
	
			return result;
		} finally {
			if (stmt != null) {
				stmt.close();
			}

			// The slow-call log sits in finally, so it also covers calls that threw.
			long costtime = HawkTime.getMillisecond() - startTime;
			if (costtime >= HawkAppCfg.getInstance().getDbOpTimeout()) {
				HawkLog.errPrintln("mysql session op timeout, op: {}, costtime: {}", "executeQuery", costtime);
			}
		}
		
	}

	public void executeUpdate(String sql, int queryTimeout) throws SQLException {
		executeUpdate(sql, null, queryTimeout);
	}
	
	public void executeUpdate(String sql, Object[] params, int queryTimeout) throws SQLException {
		long startTime = HawkTime.getMillisecond();
		PreparedStatement stmt = null;
		
		try {
			stmt = getOpConnection().prepareStatement(sql);
			if (params != null) {
				int index = 1;
				for (Object o : params) {
					stmt.setObject(index++, o);
				}
			}
			
			if (queryTimeout > 0) {
				stmt.setQueryTimeout(queryTimeout / 1000);
			}
			
			stmt.executeUpdate();
		} finally {
			if (stmt != null) {
				stmt.close();
			}

			long costtime = HawkTime.getMillisecond() - startTime;
			if (costtime >= HawkAppCfg.getInstance().getDbOpTimeout()) {
				HawkLog.errPrintln("mysql session op timeout, op: {}, costtime: {}", "executeUpdate", costtime);
			}
		}
		
	}

	public Object executeInsert(String sql, Object[] params, int queryTimeout) throws SQLException {
		long startTime = HawkTime.getMillisecond();
		PreparedStatement stmt = null;
		Object id = null;
		
		try {
			stmt = getOpConnection().prepareStatement(sql);
			if (params != null) {
				int index = 1;
				for (Object o : params) {
					stmt.setObject(index++, o);
				}
			}
			
			if (queryTimeout > 0) {
				stmt.setQueryTimeout(queryTimeout / 1000);
			}
			
			stmt.executeUpdate();
			
			// The first column of the first generated-key row becomes the returned id; with no
			// such row, null is returned.
			ResultSet generatedKeys = stmt.getGeneratedKeys();
			if (generatedKeys.next()) {
				id = generatedKeys.getObject(1);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}

			long costtime = HawkTime.getMillisecond() - startTime;
			if (costtime >= HawkAppCfg.getInstance().getDbOpTimeout()) {
				HawkLog.errPrintln("mysql session op timeout, op: {}, costtime: {}", "executeInsert", costtime);
			}
		}
		
		return id;
	}

}
