package org.zalvilor.config;

/**
 * 配置重加载回调
 * 
 */
public interface HawkConfigReloadListener {
	/**
	 * 重新加载更新前回调
	 */
	public void beforReload(Class<? extends HawkReloadable> configClass);
	/**
	 * 重新加载更新后回调
	 */
	public void afterReload(Class<? extends HawkReloadable> configClass);
}
