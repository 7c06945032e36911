/*
 * JPA-annotated entity mapped onto the dbtest_role table, the stored object of the database tests.
 * Its String key is written only through setPrimaryKey, and the create and update times sit in
 * plain long fields that HawkDBEntity reads and writes through the overridden accessors.
 */
package org.zalvilor.db.testentity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.zalvilor.annotation.IndexProp;
import org.zalvilor.db.HawkDBEntity;

/**
 * Entity of the database tests, table dbtest_role
 */
@Entity
@Table(name = "dbtest_role")
public class TestRole extends HawkDBEntity {
	/** DDL of the table, for the tests to create it */
	public static final String DDL = "CREATE TABLE IF NOT EXISTS dbtest_role (id VARCHAR(64) PRIMARY KEY, "
			+ "name VARCHAR(64), level INT NOT NULL DEFAULT 0, createTime BIGINT NOT NULL DEFAULT 0, "
			+ "updateTime BIGINT NOT NULL DEFAULT 0)";

	/**
	 * No generator annotation: the key stays null in this class until setPrimaryKey is called.
	 */
	@Id
	@Column(name = "id", nullable = false)
	private String id;

	@IndexProp(id = 1)
	@Column(name = "name")
	private String name;

	@IndexProp(id = 2)
	@Column(name = "level")
	private int level;

	@Column(name = "createTime")
	private long createTime;

	@Column(name = "updateTime")
	private long updateTime;

	public TestRole() {
	}

	/**
	 * Leaves the key null and both times 0.
	 */
	public TestRole(String name, int level) {
		this.name = name;
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public String getPrimaryKey() {
		return id;
	}

	@Override
	public void setPrimaryKey(String primaryKey) {
		this.id = primaryKey;
	}

	@Override
	public long getCreateTime() {
		return createTime;
	}

	@Override
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	@Override
	public long getUpdateTime() {
		return updateTime;
	}

	@Override
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
}
