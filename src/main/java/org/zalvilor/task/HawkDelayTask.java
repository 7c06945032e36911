/*
 * Base for tasks that fire once at a set time and then every triggerPeriod milliseconds, up to
 * maxTriggerCount times, where a negative count means no limit. compareTo orders tasks by their
 * next triggerTime, and triggerTask runs one firing and returns whether the task should fire
 * again.
 */
package org.zalvilor.task;

import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkTime;
import org.zalvilor.thread.HawkTask;

/**
 * 定时任务抽象
 */
public abstract class HawkDelayTask extends HawkTask implements Comparable<HawkDelayTask> {
					
	protected long delayTime = 0;
	protected long triggerPeriod = 0;
	protected int maxTriggerCount = -1;
	protected int triggerCount = 0;
	protected long triggerTime = 0;
	
	/**
	 * 构造
	 * 
	 * @param period
	 * @param delayTime
	 * @param maxCount
	 */
	public HawkDelayTask(long period, long delayTime, int maxCount) {
		this.delayTime = delayTime;
		this.triggerPeriod = period;
		this.maxTriggerCount = maxCount;
		// The first firing is due delayTime milliseconds after construction.
		triggerTime += HawkTime.getMillisecond() + delayTime;
	}
	
	/**
	 * 获取触发周期
	 * 
	 * @return
	 */
	public long getTriggerPeriod() {
		return triggerPeriod;
	}

	/**
	 * 设置触发周期
	 * 
	 * @param triggerPeriod
	 */
	public void setTriggerPeriod(long triggerPeriod) {
		this.triggerPeriod = triggerPeriod;
	}

	/**
	 * 获取最大触发次数, 0 表示不触发, 负数表示永久触发
	 * 
	 * @return
	 */
	public int getMaxTriggerCount() {
		return maxTriggerCount;
	}

	/**
	 * 设置最大触发次数
	 * 
	 * @param maxTriggerCount
	 */
	public void setMaxTriggerCount(int maxTriggerCount) {
		this.maxTriggerCount = maxTriggerCount;
	}

	/**
	 * 获取当前已触发次数
	 * 
	 * @return
	 */
	public int getTriggerCount() {
		return triggerCount;
	}
	
	/**
	 * 获取下次触发时间
	 * 
	 * @return
	 */
	public long getTriggerTime() {
		return triggerTime;
	}

	@Override
	public int compareTo(HawkDelayTask task) {
		return Long.compare(triggerTime, task.triggerTime);
	}
	
	/**
	 * 标识结束
	 */
	public void setFinish() {
		maxTriggerCount = 0;
	}
	
	/**
	 * 定时任务触发器
	 * 
	 * @return
	 */
	public boolean triggerTask() {
		// A finished task, or one without a positive period, neither runs nor repeats.
		if (maxTriggerCount == 0 || triggerPeriod <= 0) {
			return false;
		}
    	
		try {
			// 记录任务开始执行时间
			this.setStartTime(HawkTime.getMillisecond());
			run();
			// 记录任务执行完成时间
			this.setEndTime(HawkTime.getMillisecond());
		}finally{
			long costTimeMs = this.getCostTime();
			if (costTimeMs > HawkAppCfg.getInstance().getTaskTimeout()) {
				HawkLog.logPrintln("run task timeout, task: {}, desc: {}, costtime: {}", this.getTypeName(), "delayTask", costTimeMs);
			}
		}
		
		// If setFinish() was called from inside run(), the task stops here and the firing is not
		// counted.
		if (maxTriggerCount == 0) {
			return false;
		} else {
			triggerCount++;
			if (maxTriggerCount > 0 && triggerCount >= maxTriggerCount) {
				return false;
			} 
			
			// Advances from the previous trigger time rather than from now, so firings stay on a
			// fixed grid; with maxCount 3 the first two calls return true and the third returns
			// false.
			triggerTime += triggerPeriod;
			return true;
		}
	}
}
