/*
 * Static logging front end over two SLF4J loggers: "Hawk" for program debug, info, warn and error
 * lines, and "Monitor" for monitor lines. Each method passes the message and its params to SLF4J
 * placeholder formatting, or logs the message unchanged when params is null or empty. The monitor
 * methods return early when their level is off, and prefix the server id in square brackets when a
 * HawkAppCfg instance exists.
 */
package org.zalvilor.log;

import org.zalvilor.app.HawkAppCfg;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志输出
 * 
 *
 */
public class HawkLog {
	/**
	 * 程序日志输出器
	 */
	static Logger logger = LoggerFactory.getLogger("Hawk");
	/**
	 * 监控日志输出器
	 */
	static Logger monitorLogger = LoggerFactory.getLogger("Monitor");
	
	/**
	 * 调试信息
	 * 
	 * @param msg
	 * @param params
	 */
	public static void debugPrintln(String msg, Object... params) {
		// A call with no extra arguments arrives as an empty array. Both an empty array and an
		// explicit null take the single-argument call, so any "{}" in msg is kept as written.
		if (params != null && params.length > 0) {
			logger.debug(msg, params);
		} else {
			logger.debug(msg);
		}
	}

	/**
	 * 输出日志
	 * 
	 * @param msg
	 * @param params
	 */
	public static void logPrintln(String msg, Object... params) {
		if (params != null && params.length > 0) {
			logger.info(msg, params);
		} else {
			logger.info(msg);
		}
	}

	/**
	 * 警告日志
	 * 
	 * @param msg
	 * @param params
	 */
	public static void warnPrintln(String msg, Object... params) {
		if (params != null && params.length > 0) {
			logger.warn(msg, params);
		} else {
			logger.warn(msg);
		}
	}

	/**
	 * 错误日志
	 * 
	 * @param msg
	 * @param params
	 */
	public static void errPrintln(String msg, Object... params) {
		if (params != null && params.length > 0) {
			logger.error(msg, params);
		} else {
			logger.error(msg);
		}
	}

	/**
	 * 监控日志输出
	 * 
	 * @param msg
	 */
	public static void logMonitor(String msg, Object... params) {
		// Checked before String.format, so a disabled level costs no formatting. For example, msg
		// "load {}" on server 7 becomes "[7] load {}" before SLF4J fills the placeholder.
		if (!monitorLogger.isInfoEnabled()) {
			return;
		}

		if (HawkAppCfg.getInstance() != null) {
			msg = String.format("[%s] %s", HawkAppCfg.getInstance().getServerId(), msg);
		}
		if (params != null && params.length > 0) {
			monitorLogger.info(msg, params);
		} else {
			monitorLogger.info(msg);
		}
	}

	/**
	 * 调试监控日志输出
	 * 
	 * @param msg
	 */
	public static void debugMonitor(String msg, Object... params) {
		if (!monitorLogger.isDebugEnabled()) {
			return;
		}

		if (HawkAppCfg.getInstance() != null) {
			msg = String.format("[%s] %s", HawkAppCfg.getInstance().getServerId(), msg);
		}
		if (params != null && params.length > 0) {
			monitorLogger.debug(msg, params);
		} else {
			monitorLogger.debug(msg);
		}
	}
}
