/*
 * Looks up fields and methods by name through a class and its superclasses, makes them accessible,
 * and caches the results in concurrent maps keyed by class name, member name and parameter types.
 * The static lookups do the hierarchy walk; the instance methods only add caching on top. init
 * must be called on the singleton before any cached lookup.
 */
package org.zalvilor.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.os.HawkException;

public class HawkReflectManager {
	private Map<String, Field> fieldMap;
	private Map<String, Method> methodMap;

	private static HawkReflectManager instance;

	/**
	 * 获取单例
	 * @return
	 */
	public static HawkReflectManager getInstance() {
		if (instance == null) {
			instance = new HawkReflectManager();
		}
		return instance;
	}

	private HawkReflectManager() {
	}

	/**
	 * 初始化
	 * @return
	 */
	public boolean init(){
		fieldMap = new ConcurrentHashMap<>();
		// getField and getMethod read these maps, so calling them before init fails; calling init
		// again replaces both maps and drops every cached entry.
		methodMap = new ConcurrentHashMap<>();
		return true;
	}
	
	/**
	 * 获取类指定字段对象
	 * @param clss
	 * @param name
	 * @return
	 */
	public Field getField(Class<?> clss, String name){
		// For example, field "value" on java.lang.String gives the key "java.lang.String$value".
		String key = String.format("%s$%s", clss.getName(), name);
		Field field = fieldMap.get(key);
		if (field == null) {
			field = getClassField(clss, name);
			if (field != null) {
				// When two threads resolve the same key at once, both return the Field that won
				// the insert.
				Field existing = fieldMap.putIfAbsent(key, field);
				if (existing != null) {
					field = existing;
				}
			}
		}
		return field;
	}
	
	/**
	 * 获得类指定函数对象
	 * @param clss
	 * @param name
	 * @param paramTypes
	 * @return
	 */
	public Method getMethod(Class<?> clss, String name, Class<?>... paramTypes){
		StringBuilder sb = new StringBuilder();
		if (paramTypes != null) {
			for (Class<?> paramCls : paramTypes) {
				// Full names go into the key, so two parameter types sharing a simple name in
				// different packages map to separate cache entries.
				sb.append(paramCls.getName()).append("_");
			}
		}
		
		// A method run(int, String) on com.A gives "com.A$run$int_java.lang.String_"; with no
		// parameters the key ends in "run$".
		String key = String.format("%s$%s$%s", clss.getName(), name, sb.toString());
		Method method = methodMap.get(key);
		if (method == null) {
			method = getClassMethod(clss, name, paramTypes);
			if (method != null) {
				Method existing = methodMap.putIfAbsent(key, method);
				if (existing != null) {
					method = existing;
				}
			}
		}
		return method;
	}
	
	/**
	 * 获取声明类对象属性
	 * @param clss 声明类对象
	 * @param attrName 属性名称
	 * @return
	 */
	public static Field getClassField(Class<?> clss, String attrName) {
		Field field = null;
		
		try {
			// Walks up from the given class until one declares the field. If none does, clss
			// becomes null, the next step throws a NullPointerException that reaches the outer
			// catch, and null is returned.
			while (true) {
				try {
					field = clss.getDeclaredField(attrName);
				} catch (Exception e) {
					clss = clss.getSuperclass();
				}
				
				if (field != null) {
					break;
				}
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		if (field != null) {
			// The cached object is already accessible, so later get/invoke calls work on private
			// members too.
			field.setAccessible(true);
		}
		
		return field;
	}
	
	/**
	 * 获取声明类对象方法
	 * @param clss
	 * @param methodName
	 * @param paramTypes
	 * @return
	 */
	public static Method getClassMethod(Class<?> clss, String methodName, Class<?>... paramTypes) {
		Method method = null;
		
		try {
			while (true) {
				try {
					// Needs the exact declared parameter types; a method taking a supertype of a
					// given argument type is not matched.
					method = clss.getDeclaredMethod(methodName, paramTypes);
				} catch (Exception e) {
					clss = clss.getSuperclass();
				}
				
				if (method != null) {
					break;
				}
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		if (method != null) {
			method.setAccessible(true);
		}
		
		return method;
	}
}
