/*
 * An action that runs once when its due time is reached. setDelayTime sets the due time as now
 * plus a delay in milliseconds. With actionTime still 0, updateAction runs at the first poll. For
 * example, setting a delay of 500 at time 1000 gives 1500: a poll at 1499 returns false, and one
 * at 1500 runs doAction.
 */
package org.zalvilor.delay;

import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkTime;

/**
 * 消息延迟处理者
 * 
 * 
 */
public abstract class HawkDelayAction {
	
	/**
	 * 标记是否已执行
	 */
	protected volatile boolean complete;
	/**
	 * 执行时间
	 */
	protected long actionTime = 0;

	public HawkDelayAction() {
		this.complete = false;
	}

	/**
	 * 设置延迟时间
	 */
	public void setDelayTime(long delayTime) {
		this.actionTime = HawkTime.getMillisecond() + delayTime;
	}
	
	/**
	 * 行为是否已执行
	 */
	public boolean isComplete() {
		return this.complete;
	}
	
	/**
	 * 行动
	 */
	public boolean updateAction() {
		long now = HawkTime.getMillisecond();
		if (this.complete || now < this.actionTime) {
			return false;
		}
		
		try {
			if (!this.complete) {
				// Marked complete before running, so a throwing doAction is still not retried; the
				// method returns true once the due time has passed.
				this.complete = true;
				this.doAction();
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		return true;
	}
	
	/**
	 * 立即执行
	 */
	protected abstract void doAction();	
}
