package org.zalvilor.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.config.iterator.ConfigIterator;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.util.HawkClassScaner;

/**
 * 配置管理器
 * 
 * Loads every class marked {@link XmlResource} in the config packages into a
 * {@link HawkConfigStorage}, reloads tables on request and serves them to game
 * code by iterator or by key.
 * 
 * Modify check: with HawkAppCfg debug on and configModifyCheck above 0, each
 * read through {@link #getConfigIterator(Class)} or {@link #getConfigByKey(Class, Object)}
 * checks the records it returns against the fingerprint taken when they were
 * assembled; a changed record goes to {@link #notifyConfigDamaged(Class)} and
 * the read throws.
 */
public class HawkConfigManager {
	/**
	 * 配置文件资源, 路径相对工作目录
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface XmlResource {
		String file();
	}
	
	/**
	 * 配置存储表
	 */
	private Map<Class<?>, HawkConfigStorage> storageMap;
	/**
	 * 重加载监听器
	 */
	private List<HawkConfigReloadListener> reloadListeners;
	
	/**
	 * 单例对象
	 */
	private static HawkConfigManager instance;
	
	/**
	 * 获取单例
	 * 
	 * @return
	 */
	public static HawkConfigManager getInstance() {
		if (instance == null) {
			instance = new HawkConfigManager();
		}
		return instance;
	}
	
	/**
	 * 私有构造
	 */
	private HawkConfigManager() {
		storageMap = new ConcurrentHashMap<Class<?>, HawkConfigStorage>();
		reloadListeners = new CopyOnWriteArrayList<HawkConfigReloadListener>();
	}
	
	/**
	 * 初始化, 加载配置包下所有配置
	 * 
	 * @param configPackages comma separated package list
	 * @return false when any table fails to load or check
	 */
	public boolean init(String configPackages) {
		boolean result = true;
		// A table that fails to load is logged and skipped while the rest still load, so a single
		// start reports every bad table.
		for (Class<?> cfgClass : HawkClassScaner.scanClassesFilter(configPackages, XmlResource.class)) {
			HawkConfigStorage storage = loadStorage(cfgClass);
			if (storage == null) {
				result = false;
				continue;
			}
			storageMap.put(cfgClass, storage);
		}
		
		if (!result) {
			return false;
		}
		// Records are checked and assembled only when every table loaded.
		return assembleConfig();
	}
	
	/**
	 * 重新加载配置
	 * 
	 * @param updateList each item is a table's XmlResource file (e.g. cfg/item.xml) or its class simple name
	 * @return false when a name is unknown or a table fails to reload; a failed table keeps its old data
	 */
	public boolean updateReload(List<String> updateList) {
		boolean result = true;
		for (String name : updateList) {
			Class<?> cfgClass = null;
			for (Class<?> cls : storageMap.keySet()) {
				// The name must equal the XmlResource file exactly, e.g. "cfg/item.xml", or the
				// class simple name. With two classes of the same simple name, the first one found
				// in the map wins.
				if (cls.getAnnotation(XmlResource.class).file().equals(name) || cls.getSimpleName().equals(name)) {
					cfgClass = cls;
					break;
				}
			}
			
			// An unknown name does not stop the other reloads.
			if (cfgClass == null) {
				HawkLog.errPrintln("reload config not found: {}", name);
				result = false;
				continue;
			}
			
			if (!reloadStorage(cfgClass)) {
				result = false;
			}
		}
		
		// Assembly runs even after a failed reload, over reloaded tables plus the old data of
		// failed ones. The result is false either way.
		boolean assembled = assembleConfig();
		return result && assembled;
	}
	
	/**
	 * 通知配置数据被篡改, 监听器收到重加载通知, 受管理的配置从文件重新加载; 不抛出异常
	 * 
	 * @param cfgClass
	 */
	public void notifyConfigDamaged(Class<? extends HawkConfigBase> cfgClass) {
		try {
			HawkLog.errPrintln("config data damaged: {}", cfgClass.getName());
			// Listeners are told even for a class this manager never loaded. In that case nothing
			// is rebuilt.
			reloadStorage(cfgClass);
		} catch (Throwable e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * 添加重加载监听器
	 * 
	 * @param listener
	 */
	public void addReloadListener(HawkConfigReloadListener listener) {
		reloadListeners.add(listener);
	}
	
	/**
	 * 获取配置表迭代器, 每次返回新的迭代器
	 * 
	 * @param cfgClass
	 * @return an empty iterator for a class that is not loaded
	 */
	@SuppressWarnings("unchecked")
	public <T extends HawkConfigBase> ConfigIterator<T> getConfigIterator(Class<T> cfgClass) {
		HawkConfigStorage storage = storageMap.get(cfgClass);
		if (storage == null) {
			return (ConfigIterator<T>) ConfigIterator.empty();
		}
		
		ConfigIterator<T> iterator = (ConfigIterator<T>) storage.getConfigIterator();
		if (isModifyCheck()) {
			// Walks the whole table with a separate iterator, so the returned iterator is still at
			// the start. Every record is checked, not only the ones the caller reads.
			for (HawkConfigBase cfg : storage.getConfigIterator()) {
				cfg.checkDataModify();
			}
		}
		return iterator;
	}
	
	/**
	 * 根据主键获取配置
	 * 
	 * @param cfgClass
	 * @param key the Id value, or for CombineId the list of the field values in order
	 * @return null when the class is not loaded or no record has this key
	 */
	public <T extends HawkConfigBase> T getConfigByKey(Class<T> cfgClass, Object key) {
		HawkConfigStorage storage = storageMap.get(cfgClass);
		if (storage == null) {
			return null;
		}
		
		HawkConfigBase cfg = storage.getConfigByKey(key);
		// Only the returned record is checked.
		if (cfg != null && isModifyCheck()) {
			cfg.checkDataModify();
		}
		return cfgClass.cast(cfg);
	}
	
	/**
	 * 加载配置存储
	 * 
	 * @param cfgClass
	 * @return null on failure
	 */
	private HawkConfigStorage loadStorage(Class<?> cfgClass) {
		try {
			HawkConfigStorage storage = new HawkConfigStorage(cfgClass);
			// The storage is fully built here, so the count is its final number of records.
			HawkLog.logPrintln("load config: {}, count: {}", cfgClass.getSimpleName(), storage.getConfigIterator().size());
			return storage;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		HawkLog.errPrintln("load config failed: {}", cfgClass.getName());
		return null;
	}
	
	/**
	 * 重新加载一个配置, 前后通知监听器
	 * 
	 * @param cfgClass
	 * @return
	 */
	private boolean reloadStorage(Class<?> cfgClass) {
		// Throws ClassCastException, before any listener is told, unless cfgClass is a
		// HawkReloadable.
		Class<? extends HawkReloadable> reloadClass = cfgClass.asSubclass(HawkReloadable.class);
		for (HawkConfigReloadListener listener : reloadListeners) {
			listener.beforReload(reloadClass);
		}
		
		boolean result = true;
		// Only tables loaded by this manager are rebuilt.
		if (storageMap.containsKey(cfgClass)) {
			// If the load fails, the old storage stays in place. Listeners still get afterReload.
			HawkConfigStorage storage = loadStorage(cfgClass);
			if (storage != null) {
				// Readers holding an iterator from the old storage keep reading the old records.
				storageMap.put(cfgClass, storage);
				if (HawkApp.getInstance() != null) {
					// The new storage is already in use. A false result from onConfigReload only
					// changes the return value.
					result = HawkApp.getInstance().onConfigReload(storage);
				}
			} else {
				result = false;
			}
		}
		
		for (HawkConfigReloadListener listener : reloadListeners) {
			listener.afterReload(reloadClass);
		}
		return result;
	}
	
	/**
	 * 检查所有配置并组装应用配置数据
	 * 
	 * @return
	 */
	private boolean assembleConfig() {
		// The first invalid record stops all checking and skips the app's assembly.
		for (HawkConfigStorage storage : storageMap.values()) {
			for (HawkConfigBase cfg : storage.getConfigIterator()) {
				if (!cfg.checkValid()) {
					HawkLog.errPrintln("config check valid failed: {}, config: {}", storage.getConfigClass().getName(), cfg);
					return false;
				}
			}
		}
		
		if (HawkApp.getInstance() != null) {
			return HawkApp.getInstance().assembleConfigData();
		}
		return true;
	}
	
	/**
	 * 是否进行配置篡改检查
	 * 
	 * @return
	 */
	private boolean isModifyCheck() {
		HawkAppCfg appCfg = HawkAppCfg.getInstance();
		// All three must hold. Before any settings exist there is no check.
		return appCfg != null && appCfg.isDebug() && appCfg.getConfigModifyCheck() > 0;
	}
}
