/*
 * Supplies a commons-pool2 pool configuration for Redis connections, with fixed limits, wait time
 * and idle eviction set in the constructor; callers can still override any value through the
 * inherited setters afterwards.
 */
package org.zalvilor.redis;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Redis连接池配置
 */
public class HawkRedisPoolConfig extends GenericObjectPoolConfig {
	// 配置默认值
	private static final int DEFAULT_MAX_TOTAL = 64;
	private static final int DEFAULT_MAX_IDLE = 8;
	private static final int DEFAULT_MAX_WAIT_MILLIS = 500;
	private static final int DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS = 60000;
	private static final int DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS = 30000;
	
	public HawkRedisPoolConfig() {
		this.setMaxTotal(DEFAULT_MAX_TOTAL);
		this.setMaxIdle(DEFAULT_MAX_IDLE);
		this.setMaxWaitMillis(DEFAULT_MAX_WAIT_MILLIS);
		// Borrowed connections are not validated; idle ones are checked instead by the evictor,
		// which runs every 30 seconds and removes connections idle for at least 60 seconds.
		this.setTestOnBorrow(false);
		this.setTestWhileIdle(true);
		this.setMinEvictableIdleTimeMillis(DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS);
		this.setTimeBetweenEvictionRunsMillis(DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS);
	}
}
