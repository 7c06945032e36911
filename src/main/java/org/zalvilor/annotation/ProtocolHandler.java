/*
 * Annotation kept at runtime for types or methods that lists protocol codes in a required int
 * array, with an optional version defaulting to empty.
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
public @interface ProtocolHandler {
	int[] code();
	
	/**
	 * 协议处理版本
	 */
	String version() default "";
}
