package org.zalvilor.timer;

/**
 * 定时监听器
 * 
 *
 */
public abstract class HawkTimerListener {
	/**
	 * 定时时间出发时回调处理
	 * 
	 * @param entry
	 */
	protected abstract void handleAlarm(HawkTimerEntry entry);
}
