/*
 * Copies pending values from Redis into MySQL. A Redis set named keySetName lists the keys waiting
 * to be written. syncUpdate reads each key's string value and turns the key and value into SQL
 * through the HawkKvSqlFormater. It runs that SQL on the MySQL session, then removes the key from
 * the set. initRedis and initMysql must both run before syncUpdate, because it uses both sessions.
 */
package org.zalvilor.db.nosql.dataland;

import java.util.Set;

import org.zalvilor.db.mysql.HawkMysqlSession;
import org.zalvilor.os.HawkException;
import org.zalvilor.redis.HawkRedisSession;

import redis.clients.jedis.Jedis;

/**
 * HawkRedis2Mysql     save redis data to mysql
 * 
 *
 */
public class HawkRedis2Mysql {
	
	HawkRedisSession redisSession;
	/**
	 * Name of the Redis set whose members are the keys still waiting to be synced.
	 */
	protected String keySetName;
	
	HawkMysqlSession mysqlSession;
	
	HawkKvSqlFormater sqlFormater;
	
	public HawkRedis2Mysql(HawkKvSqlFormater sqlFormater) {
		super();
		this.sqlFormater = sqlFormater;
	}
	
	public boolean initRedis(String host, int port, int timeout, String auth, String keySetName) {
		this.keySetName = keySetName;
		redisSession = new HawkRedisSession();
		return redisSession.init(host, port, timeout, auth, null);
	}
	
	public boolean initMysql(String url, String user, String passwd) {
		mysqlSession = new HawkMysqlSession();
		return mysqlSession.init(url, user, passwd);
	}
	
	/**
	 * Returns false only when no formatter is set; errors during the sync are logged, and true is
	 * still returned.
	 */
	public boolean syncUpdate() {
		if (sqlFormater == null) {
			return false;
		}
		
		Jedis jedis = redisSession.getJedis();
		try {
			Set<String> keys = jedis.smembers(keySetName);
			for (String key : keys) {
				String value = jedis.get(key);
				if (value == null) {
					// A key whose value is gone is skipped but stays in the set.
					continue;
				}
				
				try {
					String sql = sqlFormater.format(key, value);
					// A null or empty SQL string runs nothing, yet the key is still removed from
					// the set below.
					if (sql != null && sql.length() > 0) {
						mysqlSession.executeUpdate(sql, 0);
					}
				} catch (Exception e) {
					HawkException.catchException(e);
					// On a formatting or update failure the key stays in the set, so a later
					// syncUpdate tries it again.
					continue;
				}
				jedis.srem(keySetName, key);
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		} finally {
			// The connection comes from the Redis session and is closed on every path.
			jedis.close();
		}
		
		return true;
	}
	
}
