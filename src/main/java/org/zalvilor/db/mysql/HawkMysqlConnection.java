package org.zalvilor.db.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkTime;

/**
 * One JDBC connection of a HawkMysqlSession, with a cheap keep-alive that
 * reconnects a connection found dead.
 */
public class HawkMysqlConnection {
	/**
	 * 保活检测间隔(毫秒): the connection is pinged only when idle this long
	 */
	private static final long KEEP_ALIVE_PERIOD = 60000;
	/**
	 * 保活检测超时(秒)
	 */
	private static final int KEEP_ALIVE_TIMEOUT = 3;
	
	private String dbUrl;
	private String dbUser;
	private String dbPwd;
	/**
	 * jdbc连接
	 */
	private Connection connection;
	/**
	 * 最近使用或检测时间
	 */
	private long activeTime;
	
	/**
	 * 初始化连接
	 * 
	 * @param dbUrl
	 * @param dbUser
	 * @param dbPwd
	 * @return false when the connection cannot be opened
	 */
	public synchronized boolean init(String dbUrl, String dbUser, String dbPwd) {
		this.dbUrl = dbUrl;
		this.dbUser = dbUser;
		this.dbPwd = dbPwd;
		try {
			connection = DriverManager.getConnection(dbUrl, dbUser, dbPwd);
			activeTime = HawkTime.getMillisecond();
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return false;
	}
	
	/**
	 * 创建语句, 可获取自增主键
	 * 
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public synchronized PreparedStatement prepareStatement(String sql) throws SQLException {
		activeTime = HawkTime.getMillisecond();
		// Every statement asks for generated keys so an insert can read back its auto-increment
		// key. Use also refreshes activeTime, which makes keepAlive skip the ping.
		return connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}
	
	/**
	 * 连接保活: checks the connection only after KEEP_ALIVE_PERIOD without use,
	 * and reconnects when it is no longer valid (a failed reconnect is tried
	 * again at the next check); never throws
	 */
	public synchronized void keepAlive() {
		// A closed (or never opened) connection is not revived.
		long currTime = HawkTime.getMillisecond();
		// A ping happens at most once per period. For example, a connection last used at 0 ms is
		// checked no earlier than 60000 ms.
		if (connection == null || currTime - activeTime < KEEP_ALIVE_PERIOD) {
			return;
		}
		// The time is stamped before checking, so a failed ping or reconnect waits a full period
		// before the next try.
		activeTime = currTime;
		
		try {
			if (connection.isValid(KEEP_ALIVE_TIMEOUT)) {
				return;
			}
			
			HawkLog.warnPrintln("mysql connection lost, reconnect: {}", dbUrl);
			try {
				// Closing a dead connection may throw. The error is logged and the reconnect still
				// runs.
				connection.close();
			} catch (Exception e) {
				HawkException.catchException(e);
			}
			// If this throws, the field keeps the closed connection, so the next check finds it
			// invalid and tries again.
			connection = DriverManager.getConnection(dbUrl, dbUser, dbPwd);
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * 关闭连接
	 * 
	 * @throws SQLException
	 */
	public synchronized void close() throws SQLException {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
