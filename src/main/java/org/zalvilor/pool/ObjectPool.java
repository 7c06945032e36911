/*
 * Extends Apache Commons Pool's GenericObjectPool so each pool builds instances of one class
 * through an ObjectFactory, and defines the Declare annotation whose values HawkObjectPool copies
 * into a pool's settings. The factory only creates objects: destroying, activating and passivating
 * do nothing, so an object comes back from the pool in whatever state it was returned.
 */
package org.zalvilor.pool;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.zalvilor.asm.HawkAsmConstructor;

/**
 * 对象池，被池化的对象必须要有一个无参数的构造函数
 */
public final class ObjectPool extends GenericObjectPool<Object> {
	
	public ObjectPool(Class<?> objClass) {
		super(new ObjectFactory(objClass));
	}
	
	/**
	 * 声明对象池的注解
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value={ElementType.FIELD, ElementType.TYPE})
	public @interface Declare {
		
		/**
		 * 对象池中最小空闲数量
		 * @return
		 */
		public int minIdle() default 0;
		
		/**
		 * 对象池允许最大空闲数量
		 * 可以设置为正负数，负数为不限
		 * @return
		 */
		public int maxIdle() default -1;
		
		/**
		 * 对象池最大数量
		 * 设置为正数或不限，单机服务模式下，如果存在过多对象频繁分配可以设置一个峰值
		 * @return
		 */
		public int maxTotal() default -1;
		
		/**
		 * 对象池满后获取对象阻塞的时间，会抛弃异常。
		 * 可以设置为正负数，负数为不限
		 * @return
		 */
		public int maxWaitMillis() default -1;
		
		/**
		 * 是否验证 在pool中的但是处于空闲状态的对象 是否还有用
		 * @return
		 */
		public boolean testWhileIdle() default true;
		
		/**
		 * 对象池满后，获取对象是否阻塞。如果为false会立即抛出异常，反之阻塞到maxWaitMillis后抛弃。
		 * @return
		 */
		public boolean blockWhenExhausted() default false;
		
		/**
		 * 设置每次监视线程运行的间隔时间，若设为负数则不启动监视线程。
		 * 监视线程监视pool里的对象状态。
		 * @return
		 */
		public long timeBetweenEvictionRunsMillis() default -1;
		
		/**
		 * 设置一个对象可以在pool中空闲最小多久, 超过就会被踢出
		 * 此值小于或等于 0 时无效
		 * @return
		 */
		public long minEvictableIdleTimeMillis() default 1000L * 60 * 30;
	}
	
	/**
	 * Creates pooled objects through a HawkAsmConstructor built once per class in the constructor,
	 * and wraps each in DefaultPooledObject for the pool's bookkeeping.
	 */
	static class ObjectFactory implements PooledObjectFactory<Object> {

		private HawkAsmConstructor<?> objConstructor;
		
		protected ObjectFactory(Class<?> objClass) {
			this.objConstructor = HawkAsmConstructor.valueOf(objClass);
		}
		
		@Override
		public PooledObject<Object> makeObject() throws Exception {
			return new DefaultPooledObject<Object>(objConstructor.newInstance());
		}

		@Override
		public void destroyObject(PooledObject<Object> p) throws Exception {
		}

		/**
		 * Every validation fails, so whenever the pool validates an object, for example in idle
		 * tests while an evictor runs with testWhileIdle, that object is discarded.
		 */
		@Override
		public boolean validateObject(PooledObject<Object> p) {
			return false;
		}

		@Override
		public void activateObject(PooledObject<Object> p) throws Exception {
		}

		@Override
		public void passivateObject(PooledObject<Object> p) throws Exception {
		}
	}
}
