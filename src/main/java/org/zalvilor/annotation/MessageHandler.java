/*
 * Marker annotation kept at runtime for types or methods, whose version is the empty string when
 * not set.
 */
package org.zalvilor.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface MessageHandler {
	/**
	 * 消息处理版本
	 */
	String version() default "";
}
