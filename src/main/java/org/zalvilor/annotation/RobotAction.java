/*
 * Flag annotation kept at runtime for types or methods, where valid stays false unless it is set
 * explicitly.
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
public @interface RobotAction {
	/**
	 * 是否属于robot的行为，如果是，返回true
	 */
	boolean valid() default false;
}
