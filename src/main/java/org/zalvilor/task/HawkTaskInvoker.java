package org.zalvilor.task;

/**
 * HawkTask任务调用器，用来在线程池中执行
 */
public abstract class HawkTaskInvoker {
	/**
	 * 线程池任务调度入口
	 * @return
	 */
	public abstract boolean onInvoke();
}
