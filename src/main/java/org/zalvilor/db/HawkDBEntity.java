package org.zalvilor.db;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.zalvilor.annotation.IndexProp;
import org.zalvilor.db.entifytype.EntityType;

/**
 * 数据库实体基类
 * 
 * The base maps no column of its own: HawkDBManager requires every field of an
 * entity class to be @Column or @Transient and reads only the concrete class's
 * fields, so the primary key, create time and update time are abstract accessors
 * over @Column fields of the concrete entity, and the state below is plain
 * in-memory data that Hibernate never sees (the base is not a mapped superclass).
 * 
 * The static registries are filled by HawkDBManager.init and keyed by the
 * entity's simple class name.
 * 
 * Writes: {@link #create(boolean)}, {@link #update(boolean)}, {@link #delete(boolean)}
 * and the static {@link #createAll(Collection)} / {@link #deleteAll(Collection)}.
 */
public abstract class HawkDBEntity implements HawkFilterableEntity {
	/**
	 * 实体字段列表
	 */
	private static Map<String, List<Field>> columnFields = new ConcurrentHashMap<String, List<Field>>();
	/**
	 * 实体列名列表
	 */
	private static Map<String, List<String>> columnNames = new ConcurrentHashMap<String, List<String>>();
	/**
	 * 实体表名
	 */
	private static Map<String, String> entityTableNames = new ConcurrentHashMap<String, String>();
	/**
	 * 实体uuid字段
	 */
	private static Map<String, Field> uuidFields = new ConcurrentHashMap<String, Field>();
	
	/**
	 * 实体状态: 0 no pending update, above 0 the land time of the queued update
	 */
	private final AtomicLong entityState = new AtomicLong(0);
	/**
	 * 是否无效(已删除或已丢弃)
	 */
	private volatile boolean invalid = false;
	/**
	 * 实体标记, EntityFlag 位组合
	 */
	private volatile int entityFlag = 0;
	/**
	 * 实体类型, EntityType
	 */
	private volatile int entityType = EntityType.NORMAL;
	
	/**
	 * 获取主键
	 * 
	 * @return
	 */
	public abstract String getPrimaryKey();
	
	/**
	 * 设置主键
	 * 
	 * @param primaryKey
	 */
	public abstract void setPrimaryKey(String primaryKey);
	
	/**
	 * 获取创建时间(毫秒)
	 * 
	 * @return
	 */
	public abstract long getCreateTime();
	
	/**
	 * 设置创建时间(毫秒)
	 * 
	 * @param createTime
	 */
	public abstract void setCreateTime(long createTime);
	
	/**
	 * 获取更新时间(毫秒)
	 * 
	 * @return
	 */
	public abstract long getUpdateTime();
	
	/**
	 * 设置更新时间(毫秒)
	 * 
	 * @param updateTime
	 */
	public abstract void setUpdateTime(long updateTime);
	
	/**
	 * 比较并设置创建时间
	 * 
	 * @param expect
	 * @param update
	 * @return true when the create time was expect and is now update
	 */
	public synchronized boolean casCreateTime(long expect, long update) {
		// This is atomic only against other callers of this method and of other synchronized
		// methods; a direct setCreateTime call takes no lock.
		if (getCreateTime() != expect) {
			return false;
		}
		
		setCreateTime(update);
		return true;
	}
	
	/**
	 * 获取实体状态
	 * 
	 * @return
	 */
	public AtomicLong getEntityState() {
		// The counter itself is returned, not a copy, so callers can compare-and-set the
		// pending-update state on it.
		return entityState;
	}
	
	/**
	 * 是否无效
	 * 
	 * @return
	 */
	public boolean isInvalid() {
		return invalid;
	}
	
	/**
	 * 设置无效
	 * 
	 * @param invalid
	 */
	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}
	
	/**
	 * 是否有标记
	 * 
	 * @param flag
	 * @return
	 */
	public boolean hasFlag(int flag) {
		return (entityFlag & flag) != 0;
	}
	
	/**
	 * 添加标记
	 * 
	 * @param flag
	 */
	public synchronized void addFlag(int flag) {
		// Synchronized because |= on a volatile field is a read-modify-write. Without the lock,
		// two concurrent calls could lose a bit. hasFlag reads without the lock.
		entityFlag |= flag;
	}
	
	/**
	 * 删除标记
	 * 
	 * @param flag
	 */
	public synchronized void delFlag(int flag) {
		entityFlag &= ~flag;
	}
	
	/**
	 * 获取实体类型
	 * 
	 * @return
	 */
	public int getEntityType() {
		return entityType;
	}
	
	/**
	 * 设置实体类型
	 * 
	 * @param entityType
	 */
	public void setEntityType(int entityType) {
		this.entityType = entityType;
	}
	
	/**
	 * 是否需要持久化, 临时实体不写数据库
	 * 
	 * @return
	 */
	public boolean isPersistable() {
		// Only TEMPORARY is excluded; any other type is written.
		return entityType != EntityType.TEMPORARY;
	}
	
	/**
	 * 是否可删除
	 * 
	 * @return
	 */
	public boolean isDeletable() {
		return true;
	}
	
	@Override
	public boolean beforeCreate() {
		return true;
	}
	
	@Override
	public void beforeWrite() {
	}
	
	@Override
	public void afterRead() {
	}
	
	@Override
	public boolean beforeDelete() {
		return true;
	}
	
	/**
	 * 创建实体
	 * 
	 * @param async queue the insert on the db thread pool (written at once when none runs)
	 * @return
	 */
	public boolean create(boolean async) {
		if (async) {
			return HawkDBManager.getInstance().createAsync(this);
		}
		return HawkDBManager.getInstance().create(this);
	}
	
	/**
	 * 更新实体
	 * 
	 * @param async merge into the async queue; written at once when the async thread does not run
	 * @return
	 */
	public boolean update(boolean async) {
		HawkDBManager dbManager = HawkDBManager.getInstance();
		// The async flag counts only while the async thread runs. Otherwise the update is written
		// on the caller's thread.
		if (async && dbManager.asyncThread != null) {
			return dbManager.updateAsync(this);
		}
		return dbManager.updateEntity(this);
	}
	
	/**
	 * 删除实体, 实体随即标记为无效
	 * 
	 * @param async queue the delete on the db thread pool (written at once when none runs)
	 * @return
	 */
	public boolean delete(boolean async) {
		if (async) {
			// Set before queueing, so the entity reads as invalid from this call on, not only once
			// the queued delete runs.
			setInvalid(true);
			return HawkDBManager.getInstance().deleteAsync(this);
		}
		return HawkDBManager.getInstance().delete(this);
	}
	
	/**
	 * 批量创建, 同一事务
	 * 
	 * @param entities
	 * @return
	 */
	public static boolean createAll(Collection<? extends HawkDBEntity> entities) {
		return HawkDBManager.getInstance().createAll(entities);
	}
	
	/**
	 * 批量删除, 同一事务
	 * 
	 * @param entities
	 * @return
	 */
	public static boolean deleteAll(Collection<? extends HawkDBEntity> entities) {
		return HawkDBManager.getInstance().deleteAll(entities);
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[primaryKey=" + getPrimaryKey() + "]";
	}
	
	/**
	 * 登记实体表名及字段
	 * 
	 * @param entityName entity simple class name
	 * @param tableName null without @Table: the simple class name, as Hibernate names the table
	 * @param columnNames column names in field order; an empty name stands for the field name, as in Hibernate
	 * @param columnFields the @Column fields
	 * @param transientFields the @Transient fields, not kept
	 */
	public static void addColumnFields(String entityName, String tableName, List<String> columnNames,
			List<Field> columnFields, List<Field> transientFields) {
		List<String> names = new ArrayList<String>(columnNames.size());
		// columnNames and columnFields are parallel lists, and entry i of each describes the same
		// field. columnFields must be at least as long as columnNames.
		for (int i = 0; i < columnNames.size(); i++) {
			String name = columnNames.get(i);
			if (name == null || name.isEmpty()) {
				// For example, a field playerId whose column name is empty is stored under the
				// column "playerId".
				name = columnFields.get(i).getName();
			}
			names.add(name);
		}
		
		// An empty table name also falls back to the entity name.
		if (tableName == null || tableName.isEmpty()) {
			tableName = entityName;
		}
		
		// Read-only copies are stored, so callers of the getters cannot change the registry.
		// Registering the same entity again replaces all three entries.
		HawkDBEntity.columnNames.put(entityName, Collections.unmodifiableList(names));
		HawkDBEntity.columnFields.put(entityName, Collections.unmodifiableList(new ArrayList<Field>(columnFields)));
		HawkDBEntity.entityTableNames.put(entityName, tableName);
	}
	
	/**
	 * 获取实体字段列表
	 * 
	 * @param entityName
	 * @return null for an unknown entity
	 */
	public static List<Field> getColumnFields(String entityName) {
		return columnFields.get(entityName);
	}
	
	/**
	 * 获取实体列名列表
	 * 
	 * @param entityName
	 * @return null for an unknown entity
	 */
	public static List<String> getColumnNames(String entityName) {
		return columnNames.get(entityName);
	}
	
	/**
	 * 获取实体表名映射: 实体类名 -> 表名
	 * 
	 * @return
	 */
	public static Map<String, String> getEntityTableNames() {
		// This is a read-only view, not a copy, so later registrations show through it.
		return Collections.unmodifiableMap(entityTableNames);
	}
	
	/**
	 * 登记uuid字段
	 * 
	 * @param entityName
	 * @param field
	 */
	public static void addUUIDField(String entityName, Field field) {
		uuidFields.put(entityName, field);
	}
	
	/**
	 * 获取uuid字段
	 * 
	 * @param entityName
	 * @return null when the entity has none
	 */
	public static Field getUUIDField(String entityName) {
		return uuidFields.get(entityName);
	}
	
	/**
	 * 获取列索引属性: {entity: {column: id}} from @IndexProp on column fields,
	 * with an entry (maybe empty) for every registered entity
	 * 
	 * @return
	 */
	public static JSONObject getColumnIdProp() {
		JSONObject propInfo = new JSONObject();
		for (Entry<String, List<Field>> entry : columnFields.entrySet()) {
			JSONObject entityProp = new JSONObject();
			List<Field> fields = entry.getValue();
			// addColumnFields puts the names before the fields, so every entity seen here has its
			// names list, in the same order as its fields.
			List<String> names = columnNames.get(entry.getKey());
			for (int i = 0; i < fields.size(); i++) {
				IndexProp indexProp = fields.get(i).getAnnotation(IndexProp.class);
				if (indexProp != null) {
					// Keyed by column name, which may differ from the field name.
					entityProp.put(names.get(i), indexProp.id());
				}
			}
			propInfo.put(entry.getKey(), entityProp);
		}
		return propInfo;
	}
}
