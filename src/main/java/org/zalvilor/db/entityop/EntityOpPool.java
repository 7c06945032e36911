/*
 * Pool of EntityOp objects with no total limit that never blocks, keeps at least 256 idle, and
 * evicts ops idle for ten minutes on checks every five minutes.
 */
package org.zalvilor.db.entityop;

import org.apache.commons.pool2.impl.GenericObjectPool;

public class EntityOpPool extends GenericObjectPool<EntityOp> {

	final static int EVICT_PERIOD = 300000;
	final static int MAX_IDLE_TIME = 600000;
	final static int MIN_IDLE_COUNT = 256;
	
	public EntityOpPool(int maxIdleCount) {
		super(new EntityOpFactory());
        setMaxTotal(-1);
		setTestWhileIdle(true);
        setMinIdle(MIN_IDLE_COUNT);
        // A positive cap is raised to at least 256, so 100 gives 256 while 1000 stays 1000; zero
        // or a negative value passes through unchanged.
        if (maxIdleCount > 0) {
        	setMaxIdle(Math.max(maxIdleCount, MIN_IDLE_COUNT));
        } else {
        	setMaxIdle(maxIdleCount);
        }
        setTimeBetweenEvictionRunsMillis(EVICT_PERIOD);
        setMinEvictableIdleTimeMillis(MAX_IDLE_TIME);
        setBlockWhenExhausted(false);
	}

}
