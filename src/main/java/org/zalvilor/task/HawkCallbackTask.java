/*
 * Runs a wrapped task on the current thread and records its wait and cost times in the profiler.
 * If a callback was given, it then posts a new task to cbThreadPool at cbThreadIndex, and that
 * task passes the wrapped task's result, or the exception it threw, to the callback. By default
 * the callback pool is the task manager's executor, and the index is the one that pool reports for
 * the thread that creates the wrapper.
 */
package org.zalvilor.task;

import org.zalvilor.callback.HawkCallback;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.os.HawkTime;
import org.zalvilor.profiler.HawkProfilerAnalyzer;
import org.zalvilor.thread.HawkTask;
import org.zalvilor.thread.HawkThreadPool;

public class HawkCallbackTask extends HawkTask {
	// 任务
	protected HawkTask task;
	// 回调任务
	protected HawkTask cbTask;
	// 回调函数
	protected HawkCallback callback; 
	// 回调任务所在线程池
	protected HawkThreadPool cbThreadPool;
	// 线程池指定的线程索引，不指定-1
	protected int cbThreadIndex = -1;
	
	/**
	 * 构造函数
	 */
	private HawkCallbackTask(HawkTask task, HawkCallback callback) {
		this.task = task;
		this.callback = callback;

		// 默认添加到自身线程
		setCbThreadPool(HawkTaskManager.getInstance().getTaskExecutor());  
	}

	public static HawkCallbackTask valueOf(HawkTask task, HawkCallback callback) {
		return new HawkCallbackTask(task, callback);
	}
	
	/**
	 * 设置任务线程池
	 * 
	 * @param threadPool
	 */
	public void setCbThreadPool(HawkThreadPool threadPool){
		cbThreadPool = threadPool;
		// The index comes from the thread calling this setter, not from the one that later runs
		// the task.
		cbThreadIndex = cbThreadPool.getThreadIndex(HawkOSOperator.getThreadId());
	}
	
	/**
	 * 设置任务线程池，及线程索引
	 * 
	 * @param threadPool
	 */
	public void setCbThreadPool(HawkThreadPool threadPool, int threadIndex){
		this.cbThreadPool = threadPool;
		this.cbThreadIndex = threadIndex;
	}
	
	/**
	 * 获取回调任务
	 * 
	 * @return
	 */
	public HawkTask getCbTask() {
		return cbTask;
	}
	
	@Override
	public void setEnqueueTime(long enqueueTime) {
		super.setEnqueueTime(enqueueTime);
		// Forwarded so that the wrapped task's getWaitTime, profiled as "-wait", counts from this
		// wrapper's enqueue.
		if (task != null) {
			task.setEnqueueTime(enqueueTime);
		}
	}

	@Override
	public void clear() {
		task = null;
		callback = null;
	}
	
	@Override
	public Object run(){
		try {
			if (task == null) {
				return null;
			}
			
			// 记录任务开始执行时间
			task.setStartTime(HawkTime.getMillisecond());
			// Captured before task.clear() so the callback's logged totalTime can still count from
			// the original enqueue.
			final long enqueueTime = task.getEnqueueTime();
			
			// 任务类型
			final String taskTypeName = task.getTypeName();
			HawkProfilerAnalyzer.getInstance().addMsgHandleInfo(taskTypeName + "-wait", task.getWaitTime()); 
			
			// 执行任务, the callback still runs when it throws, with the exception as its result
			Object result;
			try {
				result = task.run();
			} catch (Exception e) {
				HawkException.catchException(e);
				result = e;
			}
			final Object retVal = result;
			// 记录任务执行完成时间
			task.setEndTime(HawkTime.getMillisecond());
			HawkProfilerAnalyzer.getInstance().addMsgHandleInfo(taskTypeName, task.getCostTime());
			// 执行完毕
			task.clear();
			
			// 无需执行回调
			if(callback == null){
				return null;
			}
			
			// 回调函数直接寄存
			final HawkCallback taskNotify = callback;
			
			// 创建回调任务
			cbTask = new HawkTask() {
				@Override
				public Object run() {
					HawkProfilerAnalyzer.getInstance().addMsgHandleInfo(taskTypeName + "-cbwait", getWaitTime()); 
					// 处理回调
					taskNotify.invoke(retVal);
					long nowTime = HawkTime.getMillisecond();
					HawkLog.logPrintln("{}-cb task waitTime: {}, costTime: {}, totalTime: {}", taskTypeName, getWaitTime(), (nowTime - getStartTime()), (nowTime - enqueueTime));
					HawkProfilerAnalyzer.getInstance().addMsgHandleInfo(taskTypeName + "-cb", nowTime - getStartTime()); 
					// Unlike the logged totalTime, this uses the callback task's own enqueue time:
					// enqueued at 1000, callback queued at 1050 and done at 1080 gives a logged
					// total of 80 but a -cbtotal of 30.
					HawkProfilerAnalyzer.getInstance().addMsgHandleInfo(taskTypeName + "-cbtotal", nowTime - getEnqueueTime());
					return null;
				}
			};

			// A non-positive priority is not copied, which leaves the callback task at its
			// default.
			if (this.getPriority() > 0) {
				this.cbTask.setPriority(this.getPriority());
			}

			// 回调任务类型
			cbTask.setTypeName(this.getTypeName() + "-cb");
			cbTask.setTaskOwner(this.getTaskOwner());
			cbThreadPool.addTask(cbTask, cbThreadIndex, false);
			
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		return null;
	}
}
