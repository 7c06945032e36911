package org.zalvilor.msg.invoker;

/**
 * 消息/RPC调用基础对象
 */
public abstract class HawkInvoker {
	/**
	 * 是否允许synthetic调用
	 */
	public static final boolean SYNTHETIC_ENABLE = false;
}
