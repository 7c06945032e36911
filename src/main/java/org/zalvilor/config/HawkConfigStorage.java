package org.zalvilor.config;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.zalvilor.config.iterator.ConfigIterator;
import org.zalvilor.log.HawkLog;
import org.zalvilor.reflect.HawkReflectManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 配置表存储
 * 
 * Loads one config table: the XML file named by the class's
 * {@link HawkConfigManager.XmlResource} (relative to the working directory),
 * one record per child element of the root. Each attribute is set on the field
 * of the same name (searched through the superclasses, final fields too),
 * converted to the field's type: String, int, long, short, byte, float, double,
 * boolean or their boxed forms. A value that does not fit its field, a field of
 * another type, or a duplicate key makes the constructor throw; an attribute
 * without a field is logged and skipped.
 * 
 * Each record goes through onParseBegin before its attributes are set, then
 * assemble once all records are read. Records are keyed by the
 * {@link HawkConfigBase.Id} field or getter, or by the type-level
 * {@link HawkConfigBase.CombineId}, whose key is the list of the named fields'
 * values in the given order (e.g. Arrays.asList(1, 2)). A class with neither
 * keeps its records as a list only.
 * 
 * Fields are found with the static HawkReflectManager.getClassField, so a
 * storage can be built before HawkReflectManager is initialised (HawkAppCfg is
 * loaded this way).
 */
public class HawkConfigStorage {
	/**
	 * 配置类
	 */
	private final Class<?> cfgClass;
	/**
	 * 配置文件路径
	 */
	private final String filePath;
	/**
	 * 配置列表, 文件中的顺序
	 */
	private final List<HawkConfigBase> cfgList;
	/**
	 * 主键映射表
	 */
	private final Map<Object, HawkConfigBase> cfgMap;

	/**
	 * 构造并加载配置
	 * 
	 * @param cfgClass class extending HawkConfigBase with an XmlResource annotation
	 * @throws Exception when the file cannot be read or a record is invalid
	 */
	public HawkConfigStorage(Class<?> cfgClass) throws Exception {
		this.cfgClass = cfgClass;
		HawkConfigManager.XmlResource resource = cfgClass.getAnnotation(HawkConfigManager.XmlResource.class);
		if (resource == null) {
			throw new RuntimeException("config class has no xml resource: " + cfgClass.getName());
		}
		this.filePath = resource.file();
		
		// Relative paths resolve against the working directory.
		File file = new File(filePath);
		if (!file.exists()) {
			throw new RuntimeException("config file not exist: " + filePath + ", class: " + cfgClass.getName());
		}
		
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		Element root = document.getDocumentElement();
		
		// Needs a no-argument constructor, which may be private.
		Constructor<?> constructor = cfgClass.getDeclaredConstructor();
		constructor.setAccessible(true);
		
		List<HawkConfigBase> list = new ArrayList<HawkConfigBase>();
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Skips text, whitespace and comment nodes between records.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			
			HawkConfigBase cfg = (HawkConfigBase) constructor.newInstance();
			// onParseBegin may return a different attribute map, or null so that no field is set
			// for this record.
			NamedNodeMap attrMap = cfg.onParseBegin(node.getAttributes());
			if (attrMap != null) {
				for (int j = 0; j < attrMap.getLength(); j++) {
					Node attr = attrMap.item(j);
					setFieldValue(cfg, attr.getNodeName(), attr.getNodeValue());
				}
			}
			
			cfg.setStorage(this, HawkConfigBase.ResType.XML);
			list.add(cfg);
		}
		
		// assemble runs only after every record is parsed. The first false rejects the whole
		// table.
		for (HawkConfigBase cfg : list) {
			if (!cfg.assemble()) {
				throw new RuntimeException("config assemble failed, file: " + filePath + ", config: " + cfg);
			}
		}
		
		Map<Object, HawkConfigBase> map = new HashMap<Object, HawkConfigBase>();
		List<Field> combineFields = getCombineFields(cfgClass);
		Field idField = null;
		Method idMethod = null;
		// CombineId wins over Id. An Id field wins over an Id method.
		if (combineFields == null) {
			idField = getIdField(cfgClass);
			if (idField == null) {
				idMethod = getIdMethod(cfgClass);
			}
		}
		
		if (combineFields != null || idField != null || idMethod != null) {
			for (HawkConfigBase cfg : list) {
				Object key = null;
				if (combineFields != null) {
					List<Object> values = new ArrayList<Object>(combineFields.size());
					for (Field field : combineFields) {
						// Values are boxed as read. Fields a=1 and b=2 give the key [1, 2], found
						// with Arrays.asList(1, 2). A Long 1L in place of Integer 1 does not
						// match.
						values.add(field.get(cfg));
					}
					key = values;
				} else if (idField != null) {
					// A primitive id is boxed. An int id 5 becomes Integer 5, so a lookup with 5L
					// misses.
					key = idField.get(cfg);
				} else {
					key = idMethod.invoke(cfg);
				}
				
				// HashMap also accepts a null key, but only once.
				if (map.containsKey(key)) {
					throw new RuntimeException("config key duplicate, file: " + filePath + ", key: " + key);
				}
				map.put(key, cfg);
			}
		}
		
		// Both views are read-only, so iterators handed out cannot change the table.
		this.cfgList = Collections.unmodifiableList(list);
		this.cfgMap = Collections.unmodifiableMap(map);
	}
	
	/**
	 * 获取配置类
	 * 
	 * @return
	 */
	public Class<?> getConfigClass() {
		return cfgClass;
	}
	
	/**
	 * 获取配置迭代器, 每次调用返回新的迭代器
	 * 
	 * @return
	 */
	public ConfigIterator<HawkConfigBase> getConfigIterator() {
		// Every iterator shares the same read-only list and map.
		return new ConfigIterator<HawkConfigBase>(cfgList, cfgMap);
	}
	
	/**
	 * 根据主键获取配置, 联合主键为字段值列表
	 * 
	 * @param key
	 * @return null when no record has this key
	 */
	public HawkConfigBase getConfigByKey(Object key) {
		return cfgMap.get(key);
	}
	
	/**
	 * 设置字段值
	 * 
	 * @param cfg
	 * @param name
	 * @param value
	 */
	private void setFieldValue(HawkConfigBase cfg, String name, String value) {
		Field field = HawkReflectManager.getClassField(cfgClass, name);
		if (field == null) {
			HawkLog.warnPrintln("config attribute has no field, file: {}, attribute: {}", filePath, name);
			return;
		}
		
		try {
			// Conversion errors, such as an empty value for an int field, are rethrown with the
			// file, field and value.
			field.set(cfg, convertValue(field.getType(), value));
		} catch (Exception e) {
			throw new RuntimeException(String.format("config value invalid, file: %s, field: %s, value: %s",
					filePath, name, value), e);
		}
	}
	
	/**
	 * 转换属性值为字段类型
	 * 
	 * @param type
	 * @param value
	 * @return
	 */
	private static Object convertValue(Class<?> type, String value) {
		if (type == String.class) {
			return value;
		}
		if (type == int.class || type == Integer.class) {
			// Numbers are trimmed, so " 12 " parses as 12. String values are kept as written.
			return Integer.valueOf(value.trim());
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(value.trim());
		}
		if (type == short.class || type == Short.class) {
			return Short.valueOf(value.trim());
		}
		if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(value.trim());
		}
		if (type == float.class || type == Float.class) {
			return Float.valueOf(value.trim());
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(value.trim());
		}
		if (type == boolean.class || type == Boolean.class) {
			String text = value.trim();
			// Only true and false, in any case, are accepted. Text like "1" or "yes" throws
			// instead of reading as false.
			if ("true".equalsIgnoreCase(text)) {
				return Boolean.TRUE;
			}
			if ("false".equalsIgnoreCase(text)) {
				return Boolean.FALSE;
			}
			throw new IllegalArgumentException("not a boolean: " + value);
		}
		throw new IllegalArgumentException("unsupported field type: " + type.getName());
	}
	
	/**
	 * 获取联合主键字段
	 * 
	 * @param cls
	 * @return null when the class has no CombineId or its default
	 */
	private static List<Field> getCombineFields(Class<?> cls) {
		HawkConfigBase.CombineId combineId = cls.getAnnotation(HawkConfigBase.CombineId.class);
		if (combineId == null) {
			return null;
		}
		
		String[] names = combineId.fields();
		// The default { "" } means the annotation was not filled.
		if (names.length == 0 || (names.length == 1 && names[0].isEmpty())) {
			return null;
		}
		
		List<Field> fields = new ArrayList<Field>(names.length);
		for (String name : names) {
			// Combined key fields are also looked up through getClassField.
			Field field = HawkReflectManager.getClassField(cls, name);
			if (field == null) {
				throw new RuntimeException("config combine id field not exist: " + cls.getName() + "." + name);
			}
			fields.add(field);
		}
		return fields;
	}
	
	/**
	 * 获取主键字段
	 * 
	 * @param cls
	 * @return
	 */
	private static Field getIdField(Class<?> cls) {
		// The subclass is searched before its superclasses, and the first Id field found is the
		// key. The order within one class follows getDeclaredFields, which is not fixed.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(HawkConfigBase.Id.class)) {
					field.setAccessible(true);
					return field;
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取主键方法
	 * 
	 * @param cls
	 * @return
	 */
	private static Method getIdMethod(Class<?> cls) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				// Only Id methods without parameters count as key getters.
				if (method.isAnnotationPresent(HawkConfigBase.Id.class) && method.getParameterCount() == 0) {
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}
}
