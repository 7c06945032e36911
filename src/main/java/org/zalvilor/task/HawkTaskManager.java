/*
 * Holds the process-wide worker thread pools and routes tasks, messages and protocols onto them. A
 * caller gets the single instance and calls init to build and start the default pool. It may also
 * call startExtraExecutor and startThreadPool for more pools, then run to start the default and
 * extra pool loops. Messages and protocols go to a thread index picked by the target id's
 * getHashThread over the default pool's thread count, with an owner taken from the target's
 * hashCode. Future messages run inline when the caller is already on that thread. Extra and
 * callback tasks prefer the extra pool and fall back to the default one, while close clears the
 * running flag so later posts return false.
 */
package org.zalvilor.task;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.callback.HawkCallback;
import org.zalvilor.log.HawkLog;
import org.zalvilor.msg.HawkFutureMsg;
import org.zalvilor.msg.HawkMsg;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.os.HawkTime;
import org.zalvilor.profiler.HawkSysProfiler;
import org.zalvilor.thread.HawkTask;
import org.zalvilor.thread.HawkThread;
import org.zalvilor.thread.HawkThreadPool;
import org.zalvilor.tickable.HawkTickable;
import org.zalvilor.xid.HawkXID;

/**
 * 任务管理器
 */
public class HawkTaskManager {
	
	/**
	 * 默认任务线程池
	 */
	protected HawkThreadPool taskExecutor;
	
	/**
	 * 额外的任务线程池
	 */
	protected HawkThreadPool extraExecutor;
	
	/**
	 * 命名线程池映射
	 */
	protected Map<String, HawkThreadPool> threadPoolMap = new ConcurrentHashMap<String, HawkThreadPool>();
	
	/**
	 * 正在运行标志
	 */
	protected volatile boolean running;
	
	/**
	 * 单例
	 */
	private static HawkTaskManager instance;
	
	/**
	 * 获取单例
	 * 
	 * @return
	 */
	public static HawkTaskManager getInstance() {
		if (instance == null) {
			instance = new HawkTaskManager();
		}
		return instance;
	}
	
	private HawkTaskManager() {
	}
	
	/**
	 * 初始化
	 * 
	 * @param threadNum
	 */
	public boolean init(int threadNum) {
		// Builds the pool only on the first call with a positive count; a repeat call, or
		// threadNum of zero or less, does nothing and returns true. running is raised before the
		// pool is built and stays set even if initPool or start fails and false is returned.
		if (taskExecutor == null && threadNum > 0) {
			running = true;
			taskExecutor = new HawkThreadPool("TaskExecutor");
			if (!taskExecutor.initPool(threadNum, false)) {
				HawkLog.errPrintln("init taskmanager failed, threadNum: {}", threadNum);
				return false;
			}
			
			if (!taskExecutor.start()) {
				HawkLog.errPrintln("start taskmanager failed, threadNum: {}", taskExecutor.getThreadNum());
				return false;
			}
			
			HawkLog.logPrintln("start taskmanager success, threadNum: {}", taskExecutor.getThreadNum());
		}
		
		return true;
	}
	
	/**
	 * 开启额外任务线程池
	 * 
	 * @param threadNum
	 * @return
	 */
	public boolean startExtraExecutor(int threadNum) {
		// Same one-time rule as init, but it leaves running alone, so postExtraTask still depends
		// on init having run.
		if (extraExecutor == null && threadNum > 0) {
			extraExecutor = new HawkThreadPool("ExtraExecutor");
			if (!extraExecutor.initPool(threadNum, false)) {
				HawkLog.errPrintln("init extra executor failed, threadNum: {}", threadNum);
				return false;
			}
			
			if (!extraExecutor.start()) {
				HawkLog.errPrintln("start extra executor failed, threadNum: {}", extraExecutor.getThreadNum());
				return false;
			}
			
			HawkLog.logPrintln("start extra executor success, threadNum: {}", extraExecutor.getThreadNum());
		}
		
		return true;
	}
	
	/**
	 * 开启命名线程池
	 * 
	 * @param name
	 * @param threadNum
	 * @param daemon
	 * @return
	 */
	public boolean startThreadPool(String name, int threadNum, boolean daemon) {
		// A pool already under this name is kept as is, whatever threadNum or daemon are passed
		// now; every path of this method returns true.
		HawkThreadPool threadPool = threadPoolMap.get(name);
		if (threadPool != null) {
			return true;
		}
		
		threadPool = new HawkThreadPool(name);
		threadPool.initPool(threadNum, true, daemon);
		threadPool.start();
		threadPoolMap.put(name, threadPool);
		
		return true;
	}
	
	/**
	 * 获取命名线程池映射
	 * @return
	 */
	public Map<String, HawkThreadPool> getThreadPoolMap() {
		// Returns the live map itself, so callers see pools added later and the clear done by
		// close.
		return threadPoolMap;
	}
	
	/**
	 * 获取命名线程池, 不存在抛出异常
	 * 
	 * @param name
	 * @return
	 */
	public HawkThreadPool getThreadPool(String name) {
		// Unlike getTaskExecutor, an unknown name throws rather than returning null.
		HawkThreadPool threadPool = threadPoolMap.get(name);
		if (threadPool == null) {
			throw new RuntimeException("thread pool not exist: " + name);
		}
		
		return threadPool;
	}
	
	/**
	 * 启动线程池循环
	 * 
	 * @return
	 */
	public boolean run() {
		// Named pools in threadPoolMap are not touched here; only the default and extra pools get
		// startLoop.
		if (taskExecutor != null) {
			taskExecutor.startLoop();
		}
		
		if (extraExecutor != null) {
			extraExecutor.startLoop();
		}
		
		return true;
	}

	/**
	 * 添加指定线程的计时器
	 * 
	 * @param tickable
	 */
	public boolean addThreadTickable(HawkTickable tickable, int threadIdx) {
		// taskExecutor must already exist, so init has to have run; if getThread returns null for
		// the index, false is returned.
		HawkThread thread = taskExecutor.getThread(threadIdx);
		if (thread != null) {
			return thread.addTickable(tickable);
		}
		
		return false;
	}

	/**
	 * 设置线程tick周期
	 * 
	 * @param tickPeriod
	 * @return
	 */
	public boolean setTaskExecutorTickPeriod(int tickPeriod) {
		// The null check in the loop condition makes this a no-op returning true before init;
		// otherwise each worker's container gets the period that gates
		// HawkTickableContainer.onTick.
		for (int i = 0; taskExecutor != null && i < taskExecutor.getThreadNum(); i++) {
			HawkThread thread = taskExecutor.getThread(i);
			thread.getTickableContainer().setTickPeriod(tickPeriod);
		}
		
		return true;
	}
	
	/**
	 * running is cleared first so postTask and postExtraTask refuse new work while pools close. If
	 * one close throws, the pools after it are skipped and false is returned. taskExecutor keeps
	 * its reference, so a later init finds it set and neither rebuilds it nor raises running
	 * again.
	 */
	public boolean close() {
		try {
			running = false;
			if (taskExecutor != null) {
				taskExecutor.close(true);
			}
			
			if (extraExecutor != null) {
				extraExecutor.close(true);
			}
			
			for (Map.Entry<String, HawkThreadPool> entry : threadPoolMap.entrySet()) {
				entry.getValue().close(true);
			}
			threadPoolMap.clear();

			return true;
			
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return false;
	}
	
	/**
	 * 获取任务线程池
	 * @return
	 */
	public HawkThreadPool getTaskExecutor() {
		return taskExecutor;
	}
	
	/**
	 * 获取额外的线程池
	 * 
	 * @return
	 */
	public HawkThreadPool getExtraExecutor() {
		return extraExecutor;
	}
	
	/**
	 * 获取任务线程数量
	 * @return
	 */
	public int getThreadNum() {
		// Returns 0 before init; this count is the divisor handed to getHashThread when picking a
		// thread for messages and protocols.
		if (taskExecutor != null) {
			return taskExecutor.getThreadNum();
		}
		return 0;
	}
	
	/**
	 * 获取额外的任务线程数
	 * 
	 * @return
	 */
	public int getExtraThreadNum() {
		if (extraExecutor != null) {
			return extraExecutor.getThreadNum();
		}
		return 0;
	}
	
	/**
	 * 获取所有任务线程id
	 * @return
	 */
	public Collection<Long> getThreadIds() {
		// Ids are listed in thread index order; the list is empty when there is no default pool.
		List<Long> threadIds = new LinkedList<>();
		for (int i = 0; taskExecutor != null && i < taskExecutor.getThreadNum(); i++) {
			threadIds.add(taskExecutor.getThreadId(i));
		}
		
		return threadIds;
	}
	
	/**
	 * 提交任务(无线程归属), 任务可能被分配给不同线程执行
	 * 
	 * @param task
	 * @return
	 */
	public boolean postTask(HawkTask task) {
		// -1 is passed to addTask as the thread index for unbound tasks.
		return postTask(task, -1);
	}
	
	/**
	 * 提交任务(线程归属), 任务一定会被分配给指定线程执行
	 * 
	 * @param task
	 * @return
	 */
	public boolean postTask(HawkTask task, int threadIdx) {
		// Refused when not running, before init, or for a null task; otherwise addTask's result is
		// returned as is.
		if (running) {
			if (taskExecutor == null || task == null) {
				return false;
			}
			return taskExecutor.addTask(task, threadIdx, false);
		}
		return false;
	}
	
	/**
	 * 提交消息任务
	 * 
	 * @param msg
	 * @return
	 */
	public boolean postMsg(HawkMsg msg, int priority) {
		// msg.getTarget() must already be set, because both the thread index and the owner come
		// from it; the xid overloads below set it.
		if (taskExecutor == null || msg == null) {
			return false;
		}
		
		// A message may be posted once only: state 0 is new, and it is set to 1 below, so posting
		// the same object again throws. A post that is not queued sets it back to 0.
		if (msg.getMsgState() != 0) {
			throw new RuntimeException("post msg state illegality");
		}
		
		// 标记消息
		msg.setMsgState(1);
		
		// 增加任务统计
		HawkSysProfiler.getInstance().incMsgTask(msg.getMsgName());
		
		// hash分配线程
		int threadIdx = msg.getTarget().getHashThread(getThreadNum());
		
		HawkMsgTask msgTask = HawkMsgTask.valueOf(msg.getTarget(), msg);
		
		// 设置拥有者, 相同owner顺序执行
		msgTask.setTaskOwner(msg.getTarget().hashCode());
		// 设置消息优先级
		msgTask.setPriority(priority);
		// 消息任务必须执行
		msgTask.setMustRun(true);
		
		// 发送任务
		if (postTask(msgTask, threadIdx)) {
			return true;
		}
		msg.setMsgState(0);
		return false;
	}
	
	/**
	 * 提交消息任务
	 * 
	 * @param msg
	 * @param xid
	 * @return
	 */
	public boolean postMsg(HawkXID xid, HawkMsg msg) {
		// Priority 0 is the default for messages posted without one.
		return postMsg(xid, msg, 0);
	}
	
	/**
	 * 提交消息任务
	 * 
	 * @param msg
	 * @param xid
	 * @return
	 */
	public boolean postMsg(HawkXID xid, HawkMsg msg, int priority) {
		// Any target already on the message is overwritten by xid.
		if (taskExecutor == null || xid == null || msg == null) {
			return false;
		}
		
		msg.setTarget(xid);
		return postMsg(msg, priority);
	}
	
	/**
	 * 提交异步消息任务, 附带返回future对象
	 * 
	 * @param msg
	 * @param xid
	 * @return
	 */
	public <T> HawkFuture<T> postFutureMsg(HawkXID xid, HawkFutureMsg<T> msg) {
		// The thread is picked before the null checks, so xid and the default pool must exist.
		// When the caller already is that worker thread, the task runs at once with start and end
		// times recorded. That inline path skips setTarget and the profiler count and returns null
		// rather than the future.
		HawkFutureTask<T> futureTask = new HawkFutureTask<T>(xid, msg);

		// 根据对象id分配线程
		int threadIdx = xid.getHashThread(getThreadNum());
		long postThreadId = getTaskExecutor().getThread(threadIdx).getId();
		long currThreadId = HawkOSOperator.getThreadId();
		
		if (currThreadId == postThreadId) {
			futureTask.setStartTime(HawkTime.getMillisecond());
			futureTask.run();
			futureTask.setEndTime(HawkTime.getMillisecond());
			
		} else {
			// Reached only from another thread; null comes back when a value is missing or
			// postTask refuses the task.
			if (taskExecutor == null || xid == null || msg == null) {
				return null;
			}
			
			msg.setTarget(xid);
			
			// 增加任务统计
			HawkSysProfiler.getInstance().incMsgTask(msg.getMsgName());
			
			if (postTask(futureTask, threadIdx)) {
				return futureTask.getFuture();
			}
		}
	
		return null;
	}
	
	/**
	 * 提交协议任务
	 * 
	 * @param protocol
	 * @param xid
	 * @return
	 */
	public boolean postProtocol(HawkXID xid, HawkProtocol protocol) {
		// Priority 0 is the default for protocols posted without one.
		return postProtocol(xid, protocol, 0);
	}
	
	/**
	 * 提交协议任务
	 * 
	 * @param protocol
	 * @param xid
	 * @return
	 */
	public boolean postProtocol(HawkXID xid, HawkProtocol protocol, int priority) {
		// Unlike postMsg, there is no message state flag and mustRun is not set, so a protocol
		// object can be posted repeatedly.
		if (taskExecutor == null || xid == null || protocol == null) {
			return false;
		}
				
		// 增加任务统计
		HawkSysProfiler.getInstance().incProtoTask(protocol.getType());
		
		// hash分配线程
		int threadIdx = xid.getHashThread(getThreadNum());
		
		HawkProtocolTask protoTask = HawkProtocolTask.valueOf(xid, protocol);
		
		// 设置拥有者, 相同owner顺序执行
		protoTask.setTaskOwner(xid.hashCode());
		// 设置协议优先级
		protoTask.setPriority(priority);
			
		// 发送任务
		return postTask(protoTask, threadIdx);
	}
	
	/**
	 * 提交额外任务, 无额外线程池时提交到任务线程池
	 * 
	 * @param task
	 * @return
	 */
	public boolean postExtraTask(HawkTask task) {
		return postExtraTask(task, -1);
	}
	
	/**
	 * 提交额外任务, 无额外线程池时提交到任务线程池
	 * 
	 * @param task
	 * @param threadIdx
	 * @return
	 */
	public boolean postExtraTask(HawkTask task, int threadIdx) {
		// Extra work also needs running from init; without an extra pool it goes through postTask,
		// which adds the null task and executor checks.
		if (running) {
			if (extraExecutor != null) {
				return extraExecutor.addTask(task, threadIdx, false);
			} else {
				return postTask(task, threadIdx);
			}
		}
		return false;
	}
	
	/**
	 * 异步执行task, 然后回调callback, 这种方式系统不做并发同步, 逻辑要自己做
	 * 
	 * @param task
	 * @param callback
	 * @return
	 */
	public boolean asyncCallback(HawkTask task, HawkCallback callback) {
		return asyncCallback(task, -1, callback);
	}
	
	/**
	 * 异步执行task, 然后回调callback, 这种方式系统不做并发同步, 逻辑要自己做
	 * 
	 * @param task
	 * @param threadIdx
	 * @param callback
	 * @return
	 */
	public boolean asyncCallback(HawkTask task, int threadIdx, HawkCallback callback) {
		// Wraps task and callback in one HawkCallbackTask. The extra pool path goes through
		// postExtraTask and its running check, while the fallback adds straight to the default
		// pool. False comes back when no pool is available or running is false.
		if (extraExecutor != null) {
			return postExtraTask(HawkCallbackTask.valueOf(task, callback), threadIdx);
			
		} else if (running && taskExecutor != null) {
			return taskExecutor.addTask(HawkCallbackTask.valueOf(task, callback), threadIdx, false);
			
		}
		return false;
	}
}
