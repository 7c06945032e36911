/*
 * Callbacks an entity implements around create, write, read and delete.
 */
package org.zalvilor.db;

public interface HawkFilterableEntity {

	boolean beforeCreate();

	void beforeWrite();

	void afterRead();

	boolean beforeDelete();

}
