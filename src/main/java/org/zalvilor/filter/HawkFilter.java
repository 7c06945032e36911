package org.zalvilor.filter;

/**
 * 过滤器抽象类
 * 
 */
public abstract class HawkFilter {
	/**
	 * 执行过滤动作
	 * 
	 * @param checkObj
	 * @return
	 */
	public abstract boolean doFilter(Object checkObj);
}
