/*
 * Declares the handler contract for RPC requests, where onRequest maps a request protocol to a
 * response, plus a runtime-retained Declare annotation with an int id that defaults to 0.
 */
package org.zalvilor.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.zalvilor.net.protocol.HawkProtocol;

/**
 * 协议处理器
 */
public abstract class HawkRpcHandler {
	
	/**
	 * 协议处理入口
	 * @param request
	 */
	public abstract HawkProtocol onRequest(HawkProtocol request);
	
	@Documented
	@Target({ElementType.TYPE, ElementType.FIELD})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Declare {
		int id() default 0;
	}
}
