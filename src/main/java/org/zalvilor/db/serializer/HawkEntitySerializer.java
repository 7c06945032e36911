/*
 * Converts a HawkDBEntity to and from a fastjson JSONObject. The entity's column fields come from
 * HawkDBEntity.getColumnFields, looked up by simple class name. serialize calls beforeWrite, then
 * stores the full class name under "class" and each field's value under the field's name.
 * unserialize checks that class name, builds a new instance, fills each field from the JSON by
 * type, then calls afterRead. Only boolean, int, long, float and double fields (primitive or
 * boxed), String and byte[] are supported; any other type throws a RuntimeException.
 */
package org.zalvilor.db.serializer;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.List;

import org.zalvilor.db.HawkDBEntity;

/**
 * db object serializer
 */
public class HawkEntitySerializer {
	// 序列化
	public static JSONObject serialize(HawkDBEntity dbEntity) throws Exception {
		if (dbEntity == null) {
			return null;
		}
		// Runs before the fields are read so the entity can prepare its column values.
		dbEntity.beforeWrite();
		
		JSONObject data = new JSONObject();
		data.put("class", dbEntity.getClass().getName());
		
		// When no fields are registered, the JSON holds only the class name.
		List<Field> fields = HawkDBEntity.getColumnFields(dbEntity.getClass().getSimpleName());
		if (fields != null) {
			for (Field field : fields) {
				Object value = null;
				Class<?> type = field.getType();
				// Types are checked one by one here, so any unsupported field stops serialization
				// with an exception.
				if (type != boolean.class && type != Boolean.class
						&& type != int.class && type != Integer.class
						&& type != long.class && type != Long.class
						&& type != float.class && type != Float.class
						&& type != double.class && type != Double.class
						&& type != String.class && type != byte[].class) {
					throw new RuntimeException(String.format("entity field type unsupport, class: %s, field: %s, type: %s", dbEntity.getClass().getSimpleName(), field.getName(), type));
				}
				
				value = field.get(dbEntity);
				data.put(field.getName(), value);
			}
		}
		
		return data;
	}
	
	// 反序列化
	public static HawkDBEntity unserialize(Class<? extends HawkDBEntity> cls, JSONObject data) throws Exception {
		if (data == null) {
			return null;
		}
		
		// The class name is checked only when present, so JSON without a "class" key is accepted
		// for any cls.
		if (data.containsKey("class")) {
			String className = data.getString("class");
			if (!cls.getName().equals(className)) {
				throw new RuntimeException(String.format("entity assemble class unmatch, entityClass: %s, jsonClass: %s", cls.getName(), className));
			}
		}
		
		// Needs a no-argument constructor the caller can reach.
		HawkDBEntity dbEntity = cls.newInstance();
		List<Field> fields = HawkDBEntity.getColumnFields(dbEntity.getClass().getSimpleName());
		// Unlike serialize, deserializing a class with no registered fields is an error.
		if (fields == null) {
			throw new RuntimeException(String.format("entity class fields empty, class: %s", dbEntity.getClass().getSimpleName()));
		}
		
		for (Field field : fields) {
			Class<?> type = field.getType();
			if (type == boolean.class || type == Boolean.class) {
				// The fastjson getXxxValue getters give false or zero for a missing key, so absent
				// fields become defaults and not null.
				field.set(dbEntity, data.getBooleanValue(field.getName()));
			} else if (type == int.class || type == Integer.class) {
				field.set(dbEntity, data.getIntValue(field.getName()));
			} else if (type == long.class || type == Long.class) {
				field.set(dbEntity, data.getLongValue(field.getName()));
			} else if (type == float.class || type == Float.class) {
				field.set(dbEntity, data.getFloatValue(field.getName()));
			} else if (type == double.class || type == Double.class) {
				field.set(dbEntity, data.getDoubleValue(field.getName()));
			} else if (type == String.class) {
				field.set(dbEntity, data.getString(field.getName()));
			} else if (type == byte[].class) {
				field.set(dbEntity, data.getBytes(field.getName()));
			} else {
				throw new RuntimeException(String.format("entity field type unsupport, class: %s, field: %s, type: %s", dbEntity.getClass().getSimpleName(), field.getName(), type));
			}
		}
		
		// Runs after every field is set, so the entity can rebuild derived state from the loaded
		// columns.
		dbEntity.afterRead();
		return dbEntity;
	}
	
}
