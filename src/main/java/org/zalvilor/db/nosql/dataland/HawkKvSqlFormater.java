package org.zalvilor.db.nosql.dataland;

/**
 * HawkKvSqlFormater    kv-sql formater object
 * 
 * 
 *  format sql update cmd
 */
public abstract class HawkKvSqlFormater {
	
	/**
	 * format sql update cmd
	 */
	public abstract String format(String key, String value);
}
