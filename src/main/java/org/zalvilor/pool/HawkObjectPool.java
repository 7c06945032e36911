/*
 * Keeps one ObjectPool per class in a concurrent map, behind a process-wide instance and a single
 * on/off switch. The switch must be turned on before scanObjectPool or registerObjectPool, since
 * both do nothing while it is off. Scanning finds classes carrying the ObjectPool.Declare
 * annotation and registers a pool for each. borrowObject and returnObject find the pool by the
 * object's exact class; with pooling off, borrowing creates a plain instance and returning does
 * nothing.
 */
package org.zalvilor.pool;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.util.HawkClassScaner;

/**
 * 对象池管理器
 */
public class HawkObjectPool {
	/**
	 * 对象池开关
	 */
	private boolean poolEnable = false;
	/**
	 * 对象池集合
	 */
	private Map<Class<?>, ObjectPool> objectPoolMap;
	/**
	 * 全局对象
	 */
	private static HawkObjectPool instance;
	
	public static HawkObjectPool getInstance() {
		if (instance == null) {
			instance = new HawkObjectPool();
		}
		return instance;
	}
	
	private HawkObjectPool() {
		objectPoolMap = new ConcurrentHashMap<Class<?>, ObjectPool>();
	}
	
	/**
	 * 扫描对象池
	 * 
	 * @param packageNames
	 * @return
	 */
	public int scanObjectPool(String packageNames) {
		if (!poolEnable) {
			return 0;
		}
		
		// 扫描资源类
		List<Class<?>> objectClasses = HawkClassScaner.scanClassesFilter(packageNames, ObjectPool.Declare.class);
		for (Class<?> clazz : objectClasses) {
			/**注册到对象池**/
			registerObjectPool(clazz);
		}
		return objectClasses.size();
	}
	
	/**
	 * 注册对象池
	 * 
	 * @param clazz
	 * @return
	 */
	public <T> ObjectPool registerObjectPool(Class<T> clazz) {
		if (!poolEnable) {
			return null;
		}
		
		ObjectPool objectPool = new ObjectPool(clazz);
		// putIfAbsent keeps the first pool registered for a class: a second registration discards
		// the new pool and returns the stored one, without reapplying the annotation values.
		if (objectPoolMap.putIfAbsent(clazz, objectPool) != null) {
			return objectPoolMap.get(clazz);
		} else {
			// A class registered directly without the annotation keeps GenericObjectPool's default
			// settings.
			ObjectPool.Declare annotation = clazz.getAnnotation(ObjectPool.Declare.class);
			if (annotation != null) {
				objectPool.setMinIdle(annotation.minIdle());
				objectPool.setMaxIdle(annotation.maxIdle());
				objectPool.setMaxTotal(annotation.maxTotal());
				objectPool.setMaxWaitMillis(annotation.maxWaitMillis());
				objectPool.setTestWhileIdle(annotation.testWhileIdle());
				objectPool.setBlockWhenExhausted(annotation.blockWhenExhausted());
				objectPool.setTimeBetweenEvictionRunsMillis(annotation.timeBetweenEvictionRunsMillis());
				objectPool.setMinEvictableIdleTimeMillis(annotation.minEvictableIdleTimeMillis());
			}
			HawkLog.logPrintln("object pool register success, class: {}", clazz.getName());
			return objectPool;
		}
	}
	
	/**
	 * 是否启用对象池
	 * 
	 * @return
	 */
	public boolean isPoolEnable() {
		return poolEnable;
	}
	
	/**
	 * 设置是否启用对象池
	 * 
	 * @param enable
	 */
	public void setPoolEnable(boolean enable) {
		this.poolEnable = enable;
	}
	
	/**
	 * 获取对象池类型
	 * 
	 * @return
	 */
	public Set<Class<?>> getPooledClass() {
		return objectPoolMap.keySet();
	}
	
	/**
	 * 获取指定类型的对象池
	 * 
	 * @param clazz
	 * @return
	 */
	public <T> ObjectPool getObjectPool(Class<T> clazz) {
		return objectPoolMap.get(clazz);
	}
	
	/**
	 * 获取对象池对象数量
	 * 
	 * @param clazz
	 * @return
	 */
	public <T> long getObjectPoolSize(Class<T> clazz) {
		ObjectPool objectPool = objectPoolMap.get(clazz);
		if (objectPool != null) {
			// Counts borrowed plus idle objects, e.g. 3 in use and 2 waiting gives 5; an
			// unregistered class gives 0.
			return objectPool.getNumActive() + objectPool.getNumIdle();
		}
		return 0;
	}
	
	/**
	 * 获取对象池内对象，如果未开启对象池则new 一个
	 * 
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T borrowObject(Class<T> clazz) {
		try {
			if (!poolEnable) {
				// 未开启对象池，直接new
				return clazz.newInstance();
			}
			
			ObjectPool objectPool = objectPoolMap.get(clazz);
			// With pooling on, a class that was never registered yields null rather than a new
			// instance; errors from the pool, such as exhaustion, are logged and also yield null.
			if (objectPool == null) {
				return null;
			}
			
			return (T) objectPool.borrowObject();
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return null;
	}
	
	/**
	 * 归还对象到对象池
	 * 
	 * @param obj
	 */
	public <T> void returnObject(T obj) {
		if (!poolEnable) {
			return;
		}
		
		// The lookup uses the runtime class, so an instance of a subclass of a pooled type finds
		// no pool and is not returned to the parent's pool.
		ObjectPool objectPool = objectPoolMap.get(obj.getClass());
		if (objectPool != null) {
			objectPool.returnObject(obj);
		}
	}
}
