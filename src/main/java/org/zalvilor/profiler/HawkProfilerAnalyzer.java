/*
 * Samples runtime counters on a daemon thread once per configured period and turns them into
 * per-period reports passed to HawkApp.analyzerWrite. Worker threads feed it through the add*
 * methods, which update shared counters, and the analysis pass later subtracts the value stored at
 * the previous pass to get each increment. Other figures are read from HawkSysProfiler,
 * HawkDBManager, HawkTaskManager and HawkObjectPool. The delta state lives in the history maps and
 * the DbOperNumInfo, ProtoAnalyzeInfo and TaskProfiler holders, so init must start the thread
 * before increments mean anything.
 */
package org.zalvilor.profiler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.db.HawkDBManager;
import org.zalvilor.db.HawkDBManager.OpType;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.os.HawkTime;
import org.zalvilor.pool.HawkObjectPool;
import org.zalvilor.task.HawkMsgTask;
import org.zalvilor.task.HawkProtocolTask;
import org.zalvilor.task.HawkTaskManager;
import org.zalvilor.thread.HawkThread;
import org.zalvilor.thread.HawkThreadPool;

public class HawkProfilerAnalyzer implements Runnable {
	
	protected volatile boolean running;   // 运行的状态
	
	private long periodTime;              // 分析周期
	
	private long lastAnalyzeTime = 0;     // 最近一次分析的时间戳
	
	// 消息接收统计数据记录
	Map<String, Integer> recCountHistory = new HashMap<>();
	/**
	 * Both analyzeProtoCount and analyzeMsgCount read and write recCountHistory, keyed by protocol
	 * name or message name respectively.
	 */
	private JSONObject recProtocolCountIncInfo = new JSONObject();
	private JSONObject recMsgCountIncInfo = new JSONObject();
	
	// 消息发送统计数据记录
	Map<String, Integer> sendCountHistory = new HashMap<>();
	private JSONObject sendProtocolCountIncInfo = new JSONObject();
	
	// 对象池统计数据记录
	private JSONObject poolStateInfo = new JSONObject();
	
	// 堆压和积压任务统计数据记录
	private JSONObject amassTaskInfo = new JSONObject();
	
	// 协议发送和接收统计数据记录
	private JSONObject protoSizeInfo = new JSONObject();
	private JSONObject protoCountInfo = new JSONObject();
	
	// 流量接收和发送统计数据记录
	long last_txBytes = 0L;
	/**
	 * The previous cumulative network byte totals; zero means no sample has been taken yet, which
	 * doNetAnalyze uses to report a zero increment on the first pass.
	 */
	long last_rxBytes = 0L;
	private JSONObject netInfo = new JSONObject();
	
	// CPU占用率统计数据记录
	private JSONObject cpuInfo = new JSONObject();
	
	// 内存占用统计数据记录
	private JSONObject memInfo = new JSONObject();
	
	// 垃圾回收统计数据记录
	private JSONObject gcInfo = new JSONObject();
	
	// db操作信息
	DbOperNumInfo dbOperNumInfo = new DbOperNumInfo();
	/**
	 * The per-entity operation counts seen at the previous pass; dbOperAnalyze replaces this
	 * reference with the map it just read.
	 */
	Map<String, Integer> dbOperCntMap = new HashMap<>();
	private JSONObject dbOperAddInfo = new JSONObject();
	private JSONObject dbOperCntInfo = new JSONObject();
	
	// 协议处理数据记录
	ProtoAnalyzeInfo protoAnalyzeInfo = new ProtoAnalyzeInfo();
	
	// 业务线程是否死锁
	private int deadThreadCnt = 0;
	
	// 根据Task归类的计数统计
	Map<String, TaskProfiler> dbProfilerMap = new ConcurrentHashMap<>();
	/**
	 * Keyed by protocol name; holds only durations that HawkApp.isTimeOverlimit accepts, see
	 * addProfilerData.
	 */
	Map<String, TaskProfiler> taskProfilerMap = new ConcurrentHashMap<>();
	Map<String, TaskProfiler> msgProfilerMap = new ConcurrentHashMap<>();
	
	// 协议QPS和超时统计数据记录
	private JSONObject taskQPSInfo = new JSONObject();
	private JSONObject protocolTimeoutInfo = new JSONObject();
	private JSONObject msgTimeoutInfo = new JSONObject();
	private JSONObject dbOperTimeoutInfo = new JSONObject();

	// 数字格式输出
	static DecimalFormat decimalFormat = new DecimalFormat("0.000");
	
	// 实例
	private static HawkProfilerAnalyzer instance;
	public static HawkProfilerAnalyzer getInstance() {
		// Lazy creation without synchronization; the first caller creates the single instance.
		if (instance == null) {
			instance = new HawkProfilerAnalyzer();
		}
		return instance;
	}
	
	/**
	 * 构造函数
	 */
	private HawkProfilerAnalyzer() {
		
	}
	
	public boolean init(long periodTime) {
		// A zero or negative period is rejected without starting anything.
		if (periodTime <= 0) {
			return false;
		}
	    
		// 开启分析运行
		if (!running) {
			running = true;
			this.periodTime = periodTime;
			// Starting from now means the first analysis happens one full period after init, not
			// immediately.
			lastAnalyzeTime = HawkTime.getMillisecond();
			Thread thread = new Thread(this);
			thread.setName("ProfilerAnalyzer");
			thread.setDaemon(true); // 设置为守护线程
			thread.start();
		}
		
		return true;
	}
	
	/**
	 * 关闭profile
	 */
	public void close() {
		// The loop sleeps in 100 ms steps, so the one-second pause gives it time to see the
		// cleared flag before close returns.
		running = false;
		HawkOSOperator.osSleep(1000);
	}
	
	/**
	 * 分析线程主函数
	 */
	@Override
	public void run() {
		HawkLog.logPrintln("profiler analyzer running");
		while (running) {
			try {
				long currTime = HawkTime.getMillisecond();
				// Analysis runs once the period has elapsed; otherwise the thread naps 100 ms and
				// checks again, so a pass can start up to about 100 ms late.
				if (currTime - this.lastAnalyzeTime >= periodTime) {
					this.lastAnalyzeTime = currTime;
					// 性能数据分析
					if (HawkAppCfg.getInstance().isAnalyzerEnable()) {
						// The status log below is still written each period even when the analyzer
						// is disabled in config.
						profilerAnalyze();
					}
					// 数据分析结果输出
					HawkLog.logMonitor(HawkSysProfiler.getInstance().getProfilerStatus().toJSONString());
				} else {
					HawkOSOperator.osSleep(100);
				}
			} catch (Exception e) {
				// Catching here keeps the thread alive, so a failing step only loses the rest of
				// that period's pass.
				HawkException.catchException(e);
			}
		}
		HawkLog.logPrintln("profiler analyzer closed");
	}
	
	/**
	 * 性能数据分析
	 */
	public void profilerAnalyze() {
		// 分析处理
		doAnalyze();
		// app层分析回调
		HawkApp.getInstance().profilerAnalyze();
	}
	
	/**
	 * 数据分析处理
	 */
	private void doAnalyze() {
		// Steps run in this order on the analyzer thread; an exception from a step without its own
		// catch skips the steps after it for this period.
		analyzeMsgCount();
		analyzeProtoCount();
		analyzeSendProtoCount();
		analyzeObjectPool();
		doNetAnalyze();
		doCpuAnalyze();
		doMemAnalyze();
		doGcAnalyze();
		doStatusAnalyze();
		protocolSendAndRecAnalyze();
		onProtocolHandleAnalyze();
		onMsgHandleAnalyze();
		onDbOperAnalyze();
	}
	
	/**
	 * 对象池状态分析
	 */
	private void analyzeObjectPool() {
		poolStateInfo.clear();
		// The DB entity-operation pool is reported first, then one entry per class registered in
		// the object pool, keyed by its simple name.
		poolStateInfo.put("db异步操作对象池", HawkDBManager.getInstance().getEntityOpPoolSize());
		Set<Class<?>> clazzes = HawkObjectPool.getInstance().getPooledClass();
		for (Class<?> clazz : clazzes) {
			poolStateInfo.put(clazz.getSimpleName(), HawkObjectPool.getInstance().getObjectPoolSize(clazz));
		}
		poolStateInfo.put("ts", HawkTime.formatNowTime());
		HawkApp.getInstance().analyzerWrite("poolState", poolStateInfo.toJSONString(), "list");
	}
	
	/**
	 * 协议统计
	 */
	private void analyzeProtoCount() {
		// 协议接收数的增量分析
		recProtocolCountIncInfo.clear();
		Map<Integer, AtomicInteger> protoMap = HawkSysProfiler.getInstance().getProtoTaskInfo();
		int protoCount = 0;
		// Counts are cumulative, so each increment is the current total minus the total stored at
		// the previous pass; for example 150 now and 120 before reports 30.
		for (Entry<Integer, AtomicInteger> entry : protoMap.entrySet()) {
			String protoName = HawkApp.getInstance().getProtoName(entry.getKey());
			// Protocol ids without a name are skipped and neither counted nor remembered.
			if (HawkOSOperator.isEmptyString(protoName)) {
				continue;
			}
			protoCount ++;
			int count = entry.getValue().intValue();
			int historyCount = recCountHistory.containsKey(protoName) ? recCountHistory.get(protoName) : 0;
			recProtocolCountIncInfo.put(protoName, count - historyCount);
			recCountHistory.put(protoName, count);
		}
		
		// 没有协议数据无须上报
		if (protoCount == 0) {
			return;
		}
		
		// 上报的格式化字符串
		String time = HawkTime.formatNowTime();
		recProtocolCountIncInfo.put("ts", time);
		HawkApp.getInstance().analyzerWrite("receiveProtoIncNum", recProtocolCountIncInfo.toJSONString(), "list");
	}
	
	/**
	 * 协议发送数统计
	 */
	private void analyzeSendProtoCount() {
		// 协议发送数的增量分析
		sendProtocolCountIncInfo.clear();
		Map<Integer, AtomicInteger> protoMap = HawkSysProfiler.getInstance().getSendProtoTaskInfo();
		int protoCount = 0;
		for (Entry<Integer, AtomicInteger> entry : protoMap.entrySet()) {
			String protoName = HawkApp.getInstance().getProtoName(entry.getKey());
			if (HawkOSOperator.isEmptyString(protoName)) {
				continue;
			}
			protoCount ++;
			int count = entry.getValue().intValue();
			// Same increment rule as the receive side, but history is kept in the separate
			// sendCountHistory map.
			int historyCount = sendCountHistory.containsKey(protoName) ? sendCountHistory.get(protoName) : 0;
			sendProtocolCountIncInfo.put(protoName, count - historyCount);
			sendCountHistory.put(protoName, count);
		}
		
		// 没有协议数据无须上报
		if (protoCount == 0) {
			return;
		}
		
		// 上报的格式化字符串
		String time = HawkTime.formatNowTime();
		sendProtocolCountIncInfo.put("ts", time);
		HawkApp.getInstance().analyzerWrite("sendProtoIncNum", sendProtocolCountIncInfo.toJSONString(), "list");
	}
	
	
	/**
	 * 消息统计
	 */
	private void analyzeMsgCount() {
		// 消息接收数的增量分析
		recMsgCountIncInfo.clear();
		Map<String, AtomicInteger> msgMap = HawkSysProfiler.getInstance().getMsgTaskInfo();
		for (Entry<String, AtomicInteger> entry : msgMap.entrySet()) {
			
			int count = entry.getValue().intValue();
			// A message seen for the first time has no history, so its whole cumulative count is
			// reported as the increment.
			int historyCount = recCountHistory.containsKey(entry.getKey()) ? recCountHistory.get(entry.getKey()) : 0;
			recMsgCountIncInfo.put(entry.getKey(), count - historyCount);
			recCountHistory.put(entry.getKey(), count);
		}
		
		// 上报的格式化字符串
		String time = HawkTime.formatNowTime();
		recMsgCountIncInfo.put("ts", time);
		HawkApp.getInstance().analyzerWrite("receiveMsgIncNum", recMsgCountIncInfo.toJSONString(), "list");
	}
	
	/**
	 * 分析网络实时信息
	 */
	public void doNetAnalyze() {
		JSONObject jsonObject = null;
		try {
			jsonObject = HawkSysProfiler.getInstance().showNetInfo();
			if (jsonObject == null || jsonObject.size() <= 0) {
				return;
			}
			HawkLog.logMonitor(jsonObject.toJSONString());
			
			// 累计
			long txBytes = jsonObject.getLong("TxBytes");
			long rxBytes = jsonObject.getLong("RxBytes");
			
			// 变化
			long txBytesInc = last_txBytes;
			long rxBytesInc = last_rxBytes;
			if (last_txBytes > 0) {
				txBytesInc = txBytes - last_txBytes;
				rxBytesInc = rxBytes - last_rxBytes;
			}
			
			netInfo.clear();
			// 上报的格式化字符串
			netInfo.put("ts", HawkTime.formatNowTime());
			// Bytes are converted to whole kilobytes by truncation; an increment of 1,024,000
			// bytes reports 1000.
			netInfo.put("网络发送流量(KB)", (long)(txBytesInc/1024D));
			netInfo.put("网络接收流量(KB)", (long)(rxBytesInc/1024D));
			
			// The totals are stored only after a successful parse, so a failed sample leaves the
			// previous baseline in place.
			last_txBytes = txBytes;
			last_rxBytes = rxBytes;
			HawkApp.getInstance().analyzerWrite("net", netInfo.toJSONString(), "list");
			
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * 分析CPU实时信息
	 */
	public void doCpuAnalyze() {
		JSONObject jsonObject = null;
		try {
			jsonObject = HawkSysProfiler.getInstance().showCpuInfo();
			if (jsonObject == null || jsonObject.size() <= 0) {
				return;
			}
			HawkLog.logMonitor(jsonObject.toJSONString());
			cpuInfo.clear();
			double total = 0d;
			// Assumes the profiler names its entries cpu-1 through cpu-N with N equal to the
			// object's size; a missing key reads as 0 via getDoubleValue.
			for (int i = 1; i <= jsonObject.size(); i++) {
				String index = "cpu-" + i;
				double val = jsonObject.getDoubleValue(index);
				cpuInfo.put(index, decimalFormat.format(val));
				total += val;
			}
			
			cpuInfo.put("系统占用时间", decimalFormat.format(total));
			// Counts active threads in this analyzer thread's group, not across the whole JVM.
			cpuInfo.put("总线程数", Thread.currentThread().getThreadGroup().activeCount());
			// 上报的格式化字符串
			cpuInfo.put("ts", HawkTime.formatNowTime());
			HawkApp.getInstance().analyzerWrite("cpu", cpuInfo.toJSONString(), "list");
			
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * 分析内存实时信息
	 */
	public void doMemAnalyze() {
		JSONObject jsonObject = null;
		try {
			jsonObject = HawkSysProfiler.getInstance().showMemInfo();
			if (jsonObject == null || jsonObject.size() <= 0) {
				return;
			}
			HawkLog.logMonitor(jsonObject.toJSONString());
			
			// 总内存、已使用内存
			long usedMem = (Long) jsonObject.get("usedMem");
			long totalMem = (Long) jsonObject.get("totalMem");
			
			memInfo.clear();
			// 上报的格式化字串
			memInfo.put("应用最大内存(MB)", totalMem);
			memInfo.put("应用当前使用内存(MB)", usedMem);
			memInfo.put("ts", HawkTime.formatNowTime());
			HawkApp.getInstance().analyzerWrite("mem", memInfo.toJSONString(), "list");
			
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * 分析磁盘实时信息
	 */
	public void doDiskAnalyze() {
		JSONObject jsonObject = null;
		try {
			// Only logs the disk figures; no analyzer record is written, and doAnalyze does not
			// call this method.
			jsonObject = HawkSysProfiler.getInstance().showDiskInfo();
			if (jsonObject == null || jsonObject.size() <= 0) {
				return;
			}
			HawkLog.logMonitor(jsonObject.toJSONString());
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * 分析GC实时信息
	 */
	public void doGcAnalyze() {
		try {
			JSONObject jsonObject = HawkSysProfiler.getInstance().showGcInfo();
			if (jsonObject == null || jsonObject.size() <= 0) {
				return;
			}
			HawkLog.logMonitor(jsonObject.toJSONString());
			// young gc 次数
			long ygcCount = (Long) jsonObject.get("ygcCount");
			// young gc 时间
			long ygcTime = (Long) jsonObject.get("ygcTime");
			// full gc 次数
			long fgcCount = (Long) jsonObject.get("fgcCount");
			// full gc 时间
			long fgcTime = (Long) jsonObject.get("fgcTime");
			
			gcInfo.clear();
			// 上报的格式化字串
			gcInfo.put("young gc 次数", ygcCount);
			gcInfo.put("full gc 次数", fgcCount);
			gcInfo.put("young gc 时间", ygcTime);
			gcInfo.put("full gc 时间", fgcTime);
			gcInfo.put("ts", HawkTime.formatNowTime());
			HawkApp.getInstance().analyzerWrite("gc", gcInfo.toJSONString(), "list");
			
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * 同步当前服务器状态
	 */
	public void doStatusAnalyze() {
		try {
			// 上报的格式化字串
			String time = HawkTime.formatNowTime();
			
			// Both sub-analyses share one timestamp so their records line up.
			taskAnalyze(time);
			dbOperAnalyze(time);
			
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * 当前业务积压和压力情况
	 * @param time
	 */
	private void taskAnalyze(String time) {
		// 所有背后并发任务堆压的任务数总和
		int amassTotal = 0; 
		// 所有背后并发任务堆压的协议任务总和
		int amassProtocolTotal = 0; 
		// 所有背后并发任务堆压的消息任务总和
		int amassMsgTotal = 0;
		// 所有业务线程dead检测死锁的总次数
		int aliveCheckDeadTotalTimes = 0;
		
		HawkThreadPool threadPool = HawkTaskManager.getInstance().getTaskExecutor();
		// The null check is in the loop condition, so a missing executor simply contributes zero.
		for (int i = 0; threadPool != null && i < threadPool.getThreadNum(); i++) {
			HawkThread thread = threadPool.getThread(i);
			
			// A null type name asks the thread for its total backlog; the two calls below narrow
			// it to protocol and message tasks by simple class name.
			amassTotal += thread.getAmassTaskCnt(null);
			
			String protoTaskName = HawkProtocolTask.class.getSimpleName();
			amassProtocolTotal += thread.getAmassTaskCnt(protoTaskName);
			
			String msgTaskName = HawkMsgTask.class.getSimpleName();
			amassMsgTotal += thread.getAmassTaskCnt(msgTaskName);
			
			aliveCheckDeadTotalTimes += thread.getAliveCheckDeadTimes();
		}
		
		int extraAmassTotal = 0;
		HawkThreadPool extraThreadPool = HawkTaskManager.getInstance().getExtraExecutor();
		for (int i = 0; extraThreadPool != null && i < extraThreadPool.getThreadNum(); i++) {
			HawkThread thread = extraThreadPool.getThread(i);
			extraAmassTotal += thread.getAmassTaskCnt(null);
		}
		
		amassTaskInfo.clear();
		
		// DB落地线程堆压的任务数
		amassTaskInfo.put("db落地线程任务堆压量", HawkDBManager.getInstance().getThreadPoolTaskSize());
		// DB的异步任务堆压量
		amassTaskInfo.put("db异步任务堆压量", HawkDBManager.getInstance().getAsyncListSize());
		// DB的异常的对象堆压量
		amassTaskInfo.put("db异常对象堆压量", HawkDBManager.getInstance().getFailedListSize());
		// 后台消息线程堆压量
		amassTaskInfo.put("后台线程任务堆压量", extraAmassTotal);
		
		// 业务消息线程堆压量总和
		amassTaskInfo.put("业务线程任务总堆压量", amassTotal);
		// 业务线程协议任务堆压量
		amassTaskInfo.put("业务线程协议任务堆压量", amassProtocolTotal);
		// 业务线程消息任务堆压量
		amassTaskInfo.put("业务线程消息任务堆压量", amassMsgTotal);
		// 业务线程dead次数
		amassTaskInfo.put("业务线程dead次数", aliveCheckDeadTotalTimes - deadThreadCnt);
		deadThreadCnt = aliveCheckDeadTotalTimes;
		
		// 动态线程池的堆压量
		for (Entry<String, HawkThreadPool> entry : HawkTaskManager.getInstance().getThreadPoolMap().entrySet()) {
			// Each dynamically created pool gets its own entry, keyed by the pool name in braces.
			amassTaskInfo.put(String.format("{%s}任务堆压量", entry.getKey()), entry.getValue().getWaitTaskCount());
		}
				
		amassTaskInfo.put("ts", time);
		
		HawkApp.getInstance().analyzerWrite("amassTask", amassTaskInfo.toJSONString(), "list");
	}
	
	public void dbOperAnalyze(String time) {
		long selectCount = HawkDBManager.getInstance().getDbOpTimes(OpType.SELECT);
		long insertCount = HawkDBManager.getInstance().getDbOpTimes(OpType.INSERT);
		long updateCount = HawkDBManager.getInstance().getDbOpTimes(OpType.UPDATE);
		long deleteCount = HawkDBManager.getInstance().getDbOpTimes(OpType.DELETE);
		long dbErrorCnt = HawkDBManager.getInstance().getErrorCount();
		
		// Each increment is the current cumulative count minus the snapshot stored in
		// dbOperNumInfo at the previous pass; on the first pass the snapshot is 0 and the full
		// totals are reported.
		long selectAddCnt = selectCount - dbOperNumInfo.selectCnt;
		long insertAddCnt = insertCount - dbOperNumInfo.insertCnt;
		long updateAddCnt = updateCount - dbOperNumInfo.updateCnt;
		long deleteAddCnt = deleteCount - dbOperNumInfo.deleteCnt;
		long dbErrorAddCnt = dbErrorCnt - dbOperNumInfo.errorCnt;
		
		dbOperAddInfo.clear();
		
		// 数据库查询次数
		dbOperAddInfo.put("db查询增量", selectAddCnt);
		// 数据库更新次数
		dbOperAddInfo.put("db更新增量", updateAddCnt);
		// 数据库插入次数
		dbOperAddInfo.put("db插入增量", insertAddCnt);
		// 数据库删除次数
		dbOperAddInfo.put("db删除增量", deleteAddCnt);
		// 数据库操作失败次数
		dbOperAddInfo.put("db操作失败次数", dbErrorCnt);
		// 数据库操作失败增长
		dbOperAddInfo.put("db操作失败新增次数", dbErrorAddCnt);
		
		// 上报的格式化字符串
		dbOperAddInfo.put("ts", time);
		
		long now = HawkTime.getMillisecond();
		double qps = 0;
		// QPS stays 0 on the first pass, when there is no earlier timestamp to measure from;
		// afterwards it is operations per elapsed second, e.g. 300 operations over 5000 ms gives
		// 60.
		if (dbOperNumInfo.lastAnalyzeTime > 0) {
			qps = (selectAddCnt + updateAddCnt + insertAddCnt + deleteAddCnt)*1000l*1.0/(now - dbOperNumInfo.lastAnalyzeTime);
		}
		dbOperAddInfo.put("QPS", (int)qps);
		HawkApp.getInstance().analyzerWrite("dbOpAdd", dbOperAddInfo.toJSONString(), "list");
		
		// Snapshots are saved after the report so the next pass measures from this point.
		dbOperNumInfo.selectCnt = selectCount;
		dbOperNumInfo.insertCnt = insertCount;
		dbOperNumInfo.updateCnt = updateCount;
		dbOperNumInfo.deleteCnt = deleteCount;
		dbOperNumInfo.errorCnt = dbErrorCnt;
		dbOperNumInfo.lastAnalyzeTime = now;
		
		Map<String, Integer> entityOpCntMap = HawkDBManager.getInstance().getEntityOpCount();
		dbOperCntInfo.clear();
		for (Entry<String, Integer> entry : entityOpCntMap.entrySet()) {
			Integer oldVal = dbOperCntMap.get(entry.getKey());
			// Entities missing from the previous map are reported with their full count.
			dbOperCntInfo.put(entry.getKey(), entry.getValue() - (oldVal == null ? 0 : oldVal));
		}
		dbOperCntInfo.put("ts", time);
		HawkApp.getInstance().analyzerWrite("dbOpDetail", dbOperCntInfo.toJSONString(), "list");
		
		// Keeps the map returned by HawkDBManager as the next pass's baseline.
		dbOperCntMap = entityOpCntMap;
	}
	
	/**
	 * 协议相关信息
	 */
	
	// 添加接收协议信息
	public void addRecProtocolInfo(int size) {
		// Called from worker threads, so updates lock on protoAnalyzeInfo; the analyzer reads
		// these fields without that lock.
		synchronized (protoAnalyzeInfo) {
			protoAnalyzeInfo.protocolRecCount++;
			protoAnalyzeInfo.protocolRecSize += size;
		}
	}
	
	// 添加发送协议信息
	public void addSendProtocolInfo(int size) {
		synchronized (protoAnalyzeInfo) {
			protoAnalyzeInfo.protocolSendCount++;
			protoAnalyzeInfo.protocolSendSize += size;
		}
	}
	
	/**
	 * 协议发送和接收数据量分析
	 */
	public void protocolSendAndRecAnalyze() {
		// 上报的格式化字符串
		String time = HawkTime.formatNowTime();
		
		protoSizeInfo.clear();
		// Reports the bytes received since the previous pass in whole kilobytes, truncated.
		protoSizeInfo.put("协议接收数据量(KB)", (long)((protoAnalyzeInfo.protocolRecSize
				- protoAnalyzeInfo.historyProtocolRecSize) / 1024D));
		protoSizeInfo.put("协议发送数据量(KB)", (long)((protoAnalyzeInfo.protocolSendSize
				- protoAnalyzeInfo.historyProtocolSendSize) / 1024D));
		protoSizeInfo.put("ts", time);
		HawkApp.getInstance().analyzerWrite("protoSize", protoSizeInfo.toJSONString(), "list");
		
		protoCountInfo.clear();
		protoCountInfo.put("协议接收条数", protoAnalyzeInfo.protocolRecCount
				- protoAnalyzeInfo.historyProtocolRecCount);
		protoCountInfo.put("协议发送条数", protoAnalyzeInfo.protocolSendCount
				- protoAnalyzeInfo.historyProtocolSendCount);
		protoCountInfo.put("ts", time);
		HawkApp.getInstance().analyzerWrite("protoCount", protoCountInfo.toJSONString(), "list");
		
		// History is advanced to the current totals only after both records are written.
		protoAnalyzeInfo.historyProtocolRecCount = protoAnalyzeInfo.protocolRecCount;
		protoAnalyzeInfo.historyProtocolSendCount = protoAnalyzeInfo.protocolSendCount;
		protoAnalyzeInfo.historyProtocolRecSize = protoAnalyzeInfo.protocolRecSize;
		protoAnalyzeInfo.historyProtocolSendSize = protoAnalyzeInfo.protocolSendSize;
	}
	
	public void addDbOperTimeoutInfo(String operName, long costtime) {
		// Database timings go through the same over-limit filter as protocol and message timings.
		addProfilerData(dbProfilerMap, operName, costtime);
	}
	
	/**
	 * 业务数据库分析
	 */
	public void onDbOperAnalyze() {
		try {
			dbOperTimeoutInfo.clear();
			// Produces the per-operation average duration record for database operations recorded
			// since the last pass.
			timeAvgRecord(dbOperTimeoutInfo, dbProfilerMap, "dbTimeoutAvg");
			
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 *              协议处理监控
	 * 
	 */
	public void addProtocolHandleInfo(int protocol, long costtime) {
		// Non-positive durations are ignored entirely, so they affect neither the rate counters
		// nor the profilers.
		if (costtime <= 0) {
			return;
		}
		synchronized (protoAnalyzeInfo) {
			protoAnalyzeInfo.protocolHandleCount ++;
			protoAnalyzeInfo.protocolHandleCosttime += costtime;
		}
		
		// The handle counters above are updated even when the protocol has no name; only the
		// per-name profiler and timeout record are skipped.
		String protoName = HawkApp.getInstance().getProtoName(protocol);
		if (HawkOSOperator.isEmptyString(protoName)) {
			return;
		}
		
		addProfilerData(taskProfilerMap, protoName, costtime);
		
		// Durations above the configured protocol timeout are also written at once as a single
		// timeout record.
		if (costtime > HawkAppCfg.getInstance().getProtoTimeout()) {
			JSONObject json = new JSONObject();
			json.put("ts", HawkTime.formatNowTime());
			json.put("name", protoName);
			json.put("value", costtime);
			try {
				HawkApp.getInstance().analyzerWrite("protoTimeoutStat", json.toJSONString(), "list");
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
	}
	
	/**
	 * 协议在这段时间内的处理速度(每秒)
	 */
	public void onProtocolHandleAnalyze() {
		// 上报的格式化字符串
		String time = HawkTime.formatNowTime();
		
		taskQPSInfo.clear();
		
		double protocolPersec = 0;
		// The rate is handled count divided by handling time in seconds, not wall time; for
		// example 500 handled in 2500 ms of total handling gives 200. A zero time delta leaves it
		// at 0.
		if (protoAnalyzeInfo.protocolHandleCosttime - protoAnalyzeInfo.historyProtocolHandleCosttime > 0) {
			protocolPersec = (protoAnalyzeInfo.protocolHandleCount - protoAnalyzeInfo.historyProtocolHandleCount) / 
					((protoAnalyzeInfo.protocolHandleCosttime - protoAnalyzeInfo.historyProtocolHandleCosttime)*1.0 / 1000);
		}
		double msgPersec = 0;
		if (protoAnalyzeInfo.msgHandleCosttime - protoAnalyzeInfo.historyMsgHandleCosttime > 0) {
			msgPersec = (protoAnalyzeInfo.msgHandleCount - protoAnalyzeInfo.historyMsgHandleCount) / 
					((protoAnalyzeInfo.msgHandleCosttime - protoAnalyzeInfo.historyMsgHandleCosttime)*1.0 / 1000);
		}
		
		taskQPSInfo.put("ts", time);
		// Rounded up, so any nonzero rate reports at least 1.
		taskQPSInfo.put("协议处理速度", Math.ceil(protocolPersec));
		taskQPSInfo.put("消息处理速度", Math.ceil(msgPersec));
		HawkApp.getInstance().analyzerWrite("taskQPS", taskQPSInfo.toJSONString(), "list");
		
		// History is advanced only after both rates are computed from the old values.
		protoAnalyzeInfo.historyProtocolHandleCount = protoAnalyzeInfo.protocolHandleCount;
		protoAnalyzeInfo.historyProtocolHandleCosttime = protoAnalyzeInfo.protocolHandleCosttime;
		protoAnalyzeInfo.historyMsgHandleCount = protoAnalyzeInfo.msgHandleCount;
		protoAnalyzeInfo.historyMsgHandleCosttime = protoAnalyzeInfo.msgHandleCosttime;
		
		protocolTimeoutInfo.clear();
		// The profiler map gets its averages reported and its history advanced here on each pass.
		timeAvgRecord(protocolTimeoutInfo, taskProfilerMap, "protoTimeoutAvg");
	}
	
	/**
	 * 消息处理监控
	 * 
	 */
	public void addMsgHandleInfo(String msgName, long costtime) {
		// Message timing mirrors protocol timing, and uses the same protocol timeout threshold.
		if (costtime <= 0) {
			return;
		}
		synchronized (protoAnalyzeInfo) {
			protoAnalyzeInfo.msgHandleCount ++;
			protoAnalyzeInfo.msgHandleCosttime += costtime;
		}
		
		addProfilerData(msgProfilerMap, msgName, costtime);
		
		if (costtime > HawkAppCfg.getInstance().getProtoTimeout()) {
			JSONObject json = new JSONObject();
			json.put("ts", HawkTime.formatNowTime());
			json.put("name", msgName);
			json.put("value", costtime);
			try {
				HawkApp.getInstance().analyzerWrite("msgTimeoutStat", json.toJSONString(), "list");
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
	}
	
	public void onMsgHandleAnalyze() {
		msgTimeoutInfo.clear();
		// Writes the per-message average duration record for entries recorded since the last pass.
		timeAvgRecord(msgTimeoutInfo, msgProfilerMap, "msgTimeoutAvg");
	}
	
	/**
	 * 添加统计数据
	 * 
	 * @param profilerDataMap
	 * @param key
	 * @param costtime
	 */
	private void addProfilerData(Map<String, TaskProfiler> profilerDataMap, String key, long costtime) {
		// Only durations for which HawkApp.isTimeOverlimit returns true are kept, so the averages
		// cover just those slow runs.
		if (!HawkApp.getInstance().isTimeOverlimit(costtime)) {
			return;
		}
		// computeIfAbsent on the concurrent map lets concurrent first calls for one key share one
		// profiler. TaskProfiler's own counters are atomic.
		TaskProfiler taskProfiler = profilerDataMap.computeIfAbsent(key, k -> new TaskProfiler());
		taskProfiler.addTaskRecord(1, costtime);
	}
	
	/**
	 * 指定字段耗时记录输出
	 * 
	 * @param jsonObj
	 * @param taskMap
	 * @param key
	 */
	private void timeAvgRecord(JSONObject jsonObj, Map<String, TaskProfiler> taskMap, String key) {
		// 上报的格式化字符串
		jsonObj.put("ts", HawkTime.formatNowTime());
		JSONArray jsonArray = new JSONArray();
		
		long totalTime = 0;
		for (Entry<String, TaskProfiler> entry : taskMap.entrySet()) {
			TaskProfiler taskProfiler = entry.getValue();
			// Only entries with new records since the last pass are reported; their history is
			// advanced as they are read.
			long count = taskProfiler.getCount() - taskProfiler.getHistoryCount();
			if (count <= 0) {
				continue;
			}
			// Integer average over the new records; for example count 10 with history 4 and cost
			// 900 with history 300 gives 600 / 6 = 100.
			long timeAvg = (taskProfiler.getCostTime() - taskProfiler.getHistoryTotalTime()) / count;
			// The total is a sum of per-entry averages, not a total duration.
			totalTime += timeAvg;
			JSONObject json = new JSONObject();
			json.put("平均超时时间", timeAvg);
			json.put("name", entry.getKey() + ":" + count);
			jsonArray.add(json);
			
			taskProfiler.setHistoryCount(taskProfiler.getCount());
			taskProfiler.setHistoryTotalTime(taskProfiler.getCostTime());
		}
		
		// When nothing new was recorded no record is written, but the caller has already cleared
		// the object and the timestamp is already set.
		if (totalTime <= 0) {
			return;
		}
		
		jsonObj.put("平均超时时间总和", totalTime);
		jsonObj.put("pieData", jsonArray);
		HawkApp.getInstance().analyzerWrite(key, jsonObj.toJSONString(), "list");
	}
	
	/**
	 * Holds CPU percentages parsed from one line of text and can sum several samples.
	 */
	public static class CpuInfo {
		// 用户占用时间百分比
		float user;
		// 系统占用时间百分比
		float system;
		float nice;
		float wait;
		// 空闲时间
		float idle;

		public static CpuInfo valueOf(String str) {
			// Spaces and tabs are removed before splitting on commas, so the five fields must
			// appear in order user, system, nice, wait, idle; other input throws on parse or
			// indexing.
			String[] cpuStrs = str.replaceAll(" ", "").replaceAll("\t", "").split(",");
			CpuInfo cpuInfo = new CpuInfo();
			cpuInfo.user = Float.parseFloat(cpuStrs[0].replace("CPUstates:", "").replace("%user", ""));
			cpuInfo.system = Float.parseFloat(cpuStrs[1].replace("%system", ""));
			cpuInfo.nice = Float.parseFloat(cpuStrs[2].replace("%nice", ""));
			cpuInfo.wait = Float.parseFloat(cpuStrs[3].replace("%wait", ""));
			cpuInfo.idle = Float.parseFloat(cpuStrs[4].replace("%idle", ""));
			return cpuInfo;
		}

		/**
		 * Adds field by field into this object and returns it, so samples can be chained into a
		 * running sum.
		 */
		public CpuInfo add(CpuInfo info) {
			user += info.user;
			system += info.system;
			nice += info.nice;
			wait += info.wait;
			idle += info.idle;
			return this;
		}

	}

	/**
	 * Holds memory figures in kilobytes parsed from one line of text.
	 */
	public static class MemoryInfo {
		// 内存总量
		int av;
		// 已使用内存
		int usd;
		// 未使用内存
		int free;

		public static MemoryInfo valueOf(String str) {
			// After removing whitespace, the line is split on commas into three fields in order
			// total, used and free, each carrying its label suffix.
			String[] memStrs = str.replaceAll(" ", "").replaceAll("\t", "").split(",");
			MemoryInfo memoryInfo = new MemoryInfo();
			memoryInfo.av = Integer.valueOf(memStrs[0].replace("Mem:", "").replace("Kav", ""));
			memoryInfo.usd = Integer.parseInt(memStrs[1].replace("Kused", ""));
			memoryInfo.free = Integer.parseInt(memStrs[2].replace("Kfree", ""));
			return memoryInfo;
		}


		/**
		 * Process memory figures read from JSON; fastjson's getLongValue yields 0 for a missing
		 * key.
		 */
		static class ProcMemInfo {
			// 缺页次数
			long PageFaults;
			// 常驻内存
			long Resident;
			// 内存大小
			long Size;

			public static ProcMemInfo valueOf(JSONObject jsonObject) {
				ProcMemInfo memoryInfo = new ProcMemInfo();
				memoryInfo.PageFaults = jsonObject.getLongValue("PageFaults");
				memoryInfo.Resident = jsonObject.getLongValue("Resident");
				memoryInfo.Size = jsonObject.getLongValue("Size");
				return memoryInfo;
			}
		}

	}

	/**
	 * The cumulative database counts and time from the previous pass, used as the baseline for the
	 * next increments.
	 */
	public static class DbOperNumInfo {
		// 数据库操作次数信息
		long selectCnt = 0;
		long insertCnt = 0;
		long updateCnt = 0;
		long deleteCnt = 0;
		long errorCnt = 0;
		
		long lastAnalyzeTime = 0;
	}
	
	/**
	 * Each live counter is paired with a history field; add methods update the live fields under
	 * this object's lock, and the analysis pass copies them into history after reporting.
	 */
	public static class ProtoAnalyzeInfo {
		// 协议处理耗时和数量记录
		long protocolHandleCosttime = 0;
		long protocolHandleCount = 0;
		long historyProtocolHandleCosttime = 0;
		long historyProtocolHandleCount = 0;
		
		// 消息处理耗时和数量记录
		long msgHandleCosttime = 0;
		long msgHandleCount = 0;
		long historyMsgHandleCosttime = 0;
		long historyMsgHandleCount = 0;
		
		// 协议接收数据量和条数
		long protocolRecSize = 0L;
		long protocolRecCount = 0L;
		// 协议发送数据量和条数
		long protocolSendSize = 0L;
		long protocolSendCount = 0L;
		// 协议数据量的上一次记录
		long historyProtocolRecSize = 0;
		long historyProtocolRecCount = 0;
		long historyProtocolSendSize = 0;
		long historyProtocolSendCount = 0;
	}
	
	/**
	 * Per-name accumulated count and duration; the atomics let worker threads add at the same
	 * time, while the plain history fields are only touched by the analyzer thread.
	 */
	public static class TaskProfiler {
		private AtomicLong count = new AtomicLong(0);
		private AtomicLong costTime = new AtomicLong(0);
		private long historyCount;
		private long historyTotalTime;

		/**
		 * Count and time are added in two separate steps, so a reader may briefly see one updated
		 * without the other.
		 */
		public void addTaskRecord(int count, long costTime) {
			this.count.addAndGet(count);
			this.costTime.addAndGet(costTime);
		}

		public long getCount() {
			return count.get();
		}

		public long getCostTime() {
			return costTime.get();
		}

		public long getHistoryCount() {
			return historyCount;
		}
		
		public void setHistoryCount(long historyCount) {
			this.historyCount = historyCount;
		}

		public long getHistoryTotalTime() {
			return historyTotalTime;
		}
		
		public void setHistoryTotalTime(long historyTotalTime) {
			this.historyTotalTime = historyTotalTime;
		}
	}
}
