package org.zalvilor.module;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 模块注册接口
 * 
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ModuleDefine {
	/**
	 * 模块唯一标识id
	 * @return
	 */
	int id();
	/**
	 * 模块类对象
	 * @return
	 */
	Class<?> cls();
}
