/*
 * Abstract base for a single-instance server application. init starts each subsystem the
 * HawkAppCfg enables (config, ZooKeeper, scripts, database, task threads, HTTP, timers, SMS,
 * email, ASM) and schedules network startup as a delayed action; run then drives the main-thread
 * loop until running is cleared or LOOP_BREAK is set, and finishes with onClosed. Application
 * objects live in per-type HawkObjManager instances keyed by xid type, and createObj, removeObj
 * and the timeout sweeper keep each xid in the per-thread set chosen by its hash thread, which is
 * the set handed to that thread's HawkTickTask. The dispatch methods lock the target object, check
 * it is valid, call its handler, then unlock and time the call in finally. The order is
 * constructor, then init, then run; onShutdown waits for onClosed to set LOOP_CLOSED.
 */
package org.zalvilor.app;

import com.alibaba.fastjson.parser.ParserConfig;

import io.netty.channel.ChannelHandlerContext;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.zalvilor.asm.intercept.HawkAsmManager;
import org.zalvilor.collection.ConcurrentHashSet;
import org.zalvilor.config.HawkConfigManager;
import org.zalvilor.config.HawkConfigStorage;
import org.zalvilor.db.HawkDBManager;
import org.zalvilor.delay.HawkDelayAction;
import org.zalvilor.email.HawkEmailService;
import org.zalvilor.global.HawkGlobalManager;
import org.zalvilor.intercept.HawkInterceptHandler;
import org.zalvilor.log.HawkLog;
import org.zalvilor.msg.HawkMsg;
import org.zalvilor.msg.HawkMsgManager;
import org.zalvilor.msg.HawkNotifyMsg;
import org.zalvilor.msg.HawkRpcMsg;
import org.zalvilor.net.HawkNetworkManager;
import org.zalvilor.net.http.HawkHttpServer;
import org.zalvilor.net.http.HawkHttpUrlService;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.net.protocol.HawkProtocolManager;
import org.zalvilor.net.session.HawkSession;
import org.zalvilor.net.sms.HawkSmsService;
import org.zalvilor.obj.HawkObjBase;
import org.zalvilor.obj.HawkObjManager;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.os.HawkShutdownHook;
import org.zalvilor.os.HawkTime;
import org.zalvilor.pool.HawkObjectPool;
import org.zalvilor.profiler.HawkJVMMonitor;
import org.zalvilor.profiler.HawkProfilerAnalyzer;
import org.zalvilor.profiler.HawkSysProfiler;
import org.zalvilor.reflect.HawkReflectManager;
import org.zalvilor.script.HawkScriptManager;
import org.zalvilor.security.HawkPPSSecurity;
import org.zalvilor.task.HawkTaskManager;
import org.zalvilor.task.HawkTickTask;
import org.zalvilor.tickable.HawkPeriodTickable;
import org.zalvilor.tickable.HawkTickable;
import org.zalvilor.timer.HawkTimerManager;
import org.zalvilor.uuid.HawkUUIDGenerator;
import org.zalvilor.xid.HawkXID;
import org.zalvilor.zk.HawkZkManager;

/**
 * 应用程序对象
 * 所有应用程序必须继承此抽象对象
 * 
 */
public abstract class HawkApp extends HawkAppObj {
	/**
	 * 标识位-初始化
	 */
	public static final int LOOP_INIT = 0x0001;
	/**
	 * 标识位-中断循环
	 */
	public static final int LOOP_BREAK = 0x0002;
	/**
	 * 标识位-关闭
	 */
	public static final int LOOP_CLOSED = 0x0004;
	/**
	 * 应用程序配置信息
	 */
	protected HawkAppCfg appCfg;
	/**
	 * 主循环状态
	 */
	protected volatile int loopState;
	/**
	 * 服务器运行状态
	 */
	protected volatile boolean running;
	/**
	 * 服务器初始化成功标识
	 */
	protected volatile boolean initOK;
	/**
	 * 应用逻辑
	 * 当前逻辑时间
	 */
	protected long currentTime;
	/**
	 * 线程队列对象集合
	 */
	private List<Set<HawkXID>> threadTickXids;
	/**
	 * 应用对象管理块集合
	 */
	protected Map<Integer, HawkObjManager<HawkXID, HawkAppObj>> objMans;
	/**
	 * 应用程序实例
	 */
	protected static HawkApp instance = null;
	/**
	 * Intercept handler, null when nothing intercepts
	 */
	protected volatile HawkInterceptHandler interceptHandler;
	
	/**
	 * 获取应用程序实例
	 */
	public static HawkApp getInstance() {
		// Returns the one instance recorded by the constructor, or null before any subclass has
		// been constructed.
		return instance;
	}
	
	/**
	 * Set the intercept handler, asked first by every object's onTick/onMessage/onProtocol and by
	 * HawkMsgManager's notify and rpc dispatch
	 */
	public void setInterceptHandler(HawkInterceptHandler interceptHandler) {
		// The field is volatile, so a handler set from another thread is seen by dispatching
		// threads without further locking.
		this.interceptHandler = interceptHandler;
	}
	
	/**
	 * Get the intercept handler
	 */
	public HawkInterceptHandler getInterceptHandler() {
		return interceptHandler;
	}
	
	/**
	 * Records this object as the process-wide singleton and names the constructing thread, which
	 * is expected to be the one that later calls run.
	 */
	public HawkApp(HawkXID xid) {
		super(xid);
		// A second HawkApp in the same JVM throws here, so instance keeps pointing at the first
		// one.
		if (instance != null) {
			throw new RuntimeException("app instance exist");
		}
		instance = this;
		Thread.currentThread().setName("AppMain");
		loopState = 0;
		objMans = new TreeMap<>();
	}
	
	/**
	 * 初始化应用程序框架
	 */
	public boolean init(HawkAppCfg appCfg) {
		//设置框架模式为安全模式
		ParserConfig.getGlobalInstance().setSafeMode(true);
		
		// 设置主程序线程名称
		Thread.currentThread().setName("AppMain");

		// A null config returns false before any directory, hook or subsystem is created.
		this.appCfg = appCfg;
	    if (this.appCfg == null) {
			return false;
		}
	    
	    //创建文件存放根目录
		HawkOSOperator.createDir(appCfg.getLogPath());
		// The http subdirectory is created under the log path next to the main log directory.
		HawkOSOperator.createDir(appCfg.getLogPath() + "/http");
		
		// 安装库路径
		HawkOSOperator.installLibPath();
		
		// 安装进程关闭监听hook
		HawkShutdownHook.getInstance().install();
		
		// 设置当前逻辑时间毫秒差值(相对于标准时间)
		HawkTime.setMsOffset(appCfg.calendarOffset);
		// currentTime is seeded after the calendar offset is applied, so getCurrentTime gives the
		// offset time even before run starts refreshing it.
		currentTime = HawkTime.getMillisecond();

		// 输出系统环境变量到日志文件
		HawkOSOperator.printOsEnv();
		// 删除pid日志文件
		HawkOSOperator.osDeleteFile("pid.log");
		// 准备uuid序列化生成器
		if (appCfg.isUuidEncode() && !HawkOSOperator.isEmptyString(appCfg.getServerId())) {
			// The UUID generator is prepared only when encoding is enabled and a non-empty server
			// id is configured.
			HawkUUIDGenerator.prepareUUIDGenerator(appCfg.getServerId());
		}
		
		// 初始化反射管理器
		HawkReflectManager.getInstance().init();
		
		// 初始化app的全局管理器对象
		HawkGlobalManager.getInstance().init();
		
		// 设置协议标识存放类地址
		HawkProtocolManager.getInstance().setProtocolIdentify(appCfg.getProtocolIdentify());
		
		// 初始化对象池
		HawkObjectPool.getInstance().setPoolEnable(appCfg.isObjectPool());
		
		// 初始化配置管理器
		if (appCfg.configPackages != null && appCfg.configPackages.length() > 0) {
			// A config load failure aborts init, so none of the later subsystems are started.
			if (!HawkConfigManager.getInstance().init(appCfg.configPackages)) {
				System.err.println("----------------------------------------------------------------------");
				System.err.println("-------------config crashed, take weapon to fuck designer-------------");
				System.err.println("----------------------------------------------------------------------");
				return false;
			}
		}

		// ZooKeeper client, when an address is set
		if (!HawkOSOperator.isEmptyString(appCfg.getZkAddress())) {
			// The ZooKeeper client starts only when an address is configured.
			HawkZkManager.getInstance().init(appCfg.getZkAddress(), appCfg.getZkRootNode());
		}

		// Reading config from ZooKeeper needs both an address and cfgFromZk; saveZkConfig and
		// addZkListener do nothing in this class, so subclasses supply the behaviour.
		if (!HawkOSOperator.isEmptyString(appCfg.getZkAddress()) && appCfg.isCfgFromZk()) {
			if (appCfg.isZkCfgToDisk()) {
				String zkPath = HawkZkManager.getInstance().getRootNode();
				String filePath = HawkOSOperator.getWorkPath();
				// The ZooKeeper root node is mirrored into the process working directory.
				saveZkConfig(zkPath, filePath);
			}
			addZkListener();
		}

		// 初始化脚本管理器
		if (appCfg.scriptXml != null && appCfg.scriptXml.length() > 0) {
			if (!HawkScriptManager.getInstance().init(appCfg.scriptXml, appCfg.scriptPackages)) {
				return false;
			}
		}
		
		// 初始化数据库管理器
		if (appCfg.dbHbmXml != null && appCfg.dbConnUrl != null) {
			// Database init needs both the mapping XML and a connection URL; run checks the same
			// pair before building the session factory.
			if (!HawkDBManager.getInstance().init(appCfg.dbHbmXml, appCfg.dbConnUrl, appCfg.dbUserName, appCfg.dbPassWord, appCfg.entityPackages)) {
				return false;
			}
			
			// The async write thread starts only when both the period and the thread count are
			// positive, e.g. period 0 with 4 threads starts nothing.
			if (appCfg.dbAsyncPeriod > 0 && appCfg.dbThreads > 0) {
				int dbThreadNum = appCfg.dbThreads;
				HawkDBManager.getInstance().startAsyncThread(appCfg.dbAsyncPeriod, dbThreadNum);
				HawkLog.logPrintln("start dbExecutor, threadNum: {}", dbThreadNum);
			}
			
			if (appCfg.getDbEntityOpIdleCount() > 0) {
				// An entity operation pool is used only for a positive idle count, which also
				// becomes its max idle size.
				HawkDBManager.getInstance().useEntityOpPool(true, appCfg.getDbEntityOpIdleCount());
				HawkLog.logPrintln("dbmanager use entityop pool, maxIdleCount: {}", appCfg.getDbEntityOpIdleCount());
			}
		}
		
		// 初始化线程池
		if (appCfg.threadNum > 0) {
			// threadTickXids is created only here, so per-thread tick sets exist only when
			// threadNum is positive.
			HawkTaskManager.getInstance().init(appCfg.threadNum);
	        threadTickXids = new ArrayList<>();
			// Set index i pairs with task-manager thread i; with threadNum 4 there are four sets
			// and four HawkTickTask instances, and getHashThread(4) later picks which set an xid
			// joins.
			for (int index = 0; index < appCfg.threadNum; index++) {
				Set<HawkXID> xidQueue = new ConcurrentHashSet<>();
				threadTickXids.add(xidQueue);
				HawkTickable tickable = new HawkTickTask(appCfg.getTickPeriod(), xidQueue);
				HawkTaskManager.getInstance().addThreadTickable(tickable, index);
			}
			// The executor tick period is read from the tickPeriod field, while each HawkTickTask
			// received getTickPeriod().
			HawkTaskManager.getInstance().setTaskExecutorTickPeriod(appCfg.tickPeriod);
		}
		
		if (appCfg.extraThreads > 0) {
			// Extra executors are started independently of the per-object tick threads.
			HawkTaskManager.getInstance().startExtraExecutor(appCfg.extraThreads);
		}
		
		// 初始化http端口
		String httpCfg = appCfg.getHttpCfg();
		if (!HawkOSOperator.isEmptyString(httpCfg)) {
			// A configured HTTP server that fails to start aborts init; an empty httpCfg skips it.
			if (!HawkHttpServer.getInstance().startTomcatHttp(httpCfg)) {
				return false;
			}
		}
		
		// 初始化http服务
		if (appCfg.isUrlServiceEnable()) {
			// The URL request service uses the configured request timeout.
			HawkHttpUrlService.getInstance().init(appCfg.getHttpUrlTimeout());
		}

		// 开启定时器服务
		if (!HawkTimerManager.getInstance().init(true)) {
			return false;
		}
				
		// 初始化短信服务
		if (!HawkOSOperator.isEmptyString(appCfg.getSmsAppId())) {
			// SMS and email are each enabled only by a non-empty app id or host.
			HawkSmsService.getInstance().init(appCfg.getSmsAppId(), appCfg.getSmsAppKey(), appCfg.getSmsURL());
		}
			
		// 初始化邮件服务
		if (!HawkOSOperator.isEmptyString(appCfg.getEmailHost())) {
			HawkEmailService.getInstance().install(appCfg.getEmailHost(), appCfg.getEmailPort(), appCfg.getEmailUser(), appCfg.getEmailPwd());
		}
		
		// asm热替换
		if (appCfg.isUseAsm()) {
			// With ASM enabled, a failed manager init is logged and aborts init.
			if (!HawkAsmManager.getInstance().init()) {
				HawkLog.errPrintln("asm manager init failed");
				return false;
			}
		}
		
		// 这里添加其他逻辑核心服务，保证服务与连接之间的时间差
		addDelayAction(appCfg.getDelayInitTime(), new HawkDelayAction() {
			// Network startup runs after getDelayInitTime, once the services above are in place
			// and before clients can connect.
			@Override
			protected void doAction() {
				// 初始化网络服务
				if (appCfg.getIoThreads() > 0) {
					// Networking starts only with a positive IO thread count, listening on the TCP
					// and WebSocket ports from config.
					boolean netOK = HawkNetworkManager.getInstance().init(appCfg.getTcpPort(), appCfg.getWsPort(), appCfg.getIoThreads());
					if (!netOK) {
						// A failed network start clears running, so the main loop in run stops at
						// its next check and closes the app.
						HawkApp.this.running = false;
					}
				}
			}
		});
		
		// 初始化成功
		initOK = true;
		// initOK is set before the delayed network startup has run, so it reports only the
		// synchronous part of init.
		HawkLog.logPrintln("hawk app init success");
		return true;
	}

	/**
	 * 设置uuid基准时间
	 * @param uuidTimeBase
	 */
	public void updateUuidTimeBase(int uuidTimeBase) {
		// Writes the static UUID_TIME_BASE of HawkUUIDGenerator by reflection; non-positive values
		// are ignored.
		try {
			// 基准时间无效时不设置
			if (uuidTimeBase <= 0) {
				return;
			}
			
			// getDeclaredField throws NoSuchFieldException when the field is absent, so that case
			// ends in the catch block and is logged.
			Field field = HawkUUIDGenerator.class.getDeclaredField("UUID_TIME_BASE");
			if (field == null) {
				return;
			}
			
			field.setAccessible(true);
			field.set(null, uuidTimeBase);
			HawkLog.logPrintln("set uuid time base: {}", uuidTimeBase);
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * 发生故障事件, 关闭服务器
	 */
	public void onFault() {
		// A fault triggers the same subsystem shutdown as normal close, without changing running
		// or loopState.
		onClosed();
	}
	
	/**
	 * 判断服务器是否正在运行
	 */
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * 服务器是否初始化正常
	 */
	public boolean isInitOK() {
		return initOK;
	}
	
	/**
	 * 脚本是否可用
	 */
	public boolean isScriptAvailable() {
		// Always true here; subclasses override to report script availability.
		return true;
	}
	
	/**
	 * 中断主循环
	 */
	public boolean breakLoop() {
		// 下一循环退出
		loopState |= LOOP_BREAK;
		// Sets only the flag; the loop in run checks it at the top of its next iteration, so the
		// current onTick completes first.
		return true;
	}
	
	/**
	 * 服务器处于等待结束状态
	 */
	public boolean isWaitingClose() {
		// True once running is cleared or a break was requested, even while the last loop
		// iteration is still finishing.
		return !running || ((loopState & LOOP_BREAK) > 0);
	}

	/***
	 * 获取当前时间戳，精确到毫秒
	 */
	public long getCurrentTime() {
		// The value is refreshed once per loop iteration in run, so every caller within one tick
		// sees the same time.
		return currentTime;
	}
	
	/**
	 * 应用运行状态监听
	 */
	protected void onAppRunning() {
	}

	/**
	 * 服务器主事件循环
	 */
	public boolean run() {
		// run can be entered only once: LOOP_INIT is never cleared, so a second call returns
		// false.
		if ((loopState & LOOP_INIT) != 0) {
			return false;
		}
		
		// 服务器正常运行
		running = true;
		loopState |= LOOP_INIT;
		
		// 创建数据库SessionFactory链接
		if (this.appCfg.dbHbmXml != null && this.appCfg.dbConnUrl != null) {
			// The session factory is built here rather than in init, under the same mapping-XML
			// and URL condition used there.
			HawkDBManager.getInstance().buildSessionFactory();
		}
		
		// 启动管理者线程
		HawkTaskManager.getInstance().run();

		// 开始统计系统性能
		HawkSysProfiler.getInstance().init();
		if (appCfg.isAnalyzerEnable()) {
			// The analyzer starts only when enabled, with its configured period.
			HawkProfilerAnalyzer.getInstance().init(appCfg.getAnalyzerPeriod());
		}
		
		// 数据库主从表结构检测
		if (!HawkDBManager.getInstance().dbSchemeCheck()) {
			// A failed schema check closes all subsystems and returns false without entering the
			// loop.
			HawkLog.errPrintln("db scheme check faild");
			onClosed();
			
			// 关闭服务器
			running = false;
			HawkLog.logPrintln("hawk main loop exit");
			return false;
		}
		
		onAppRunning();
		// Memory usage is logged once at startup, after the onAppRunning hook.
		HawkLog.logPrintln("mem info : {}MB/{}MB", HawkJVMMonitor.getInstance().getUsedMemoryMB(), HawkJVMMonitor.getInstance().getTotalMemoryMB());
		
		// 记录进程ID
		HawkOSOperator.saveAsFile(String.valueOf(HawkOSOperator.getProcessId()), "pid.log");
		// pid.log is always written; a configured pid file with a different name receives the same
		// process id.
		if (!HawkOSOperator.isEmptyString(appCfg.getPidFile()) && !appCfg.getPidFile().equals("pid.log")) {
			HawkOSOperator.saveAsFile(String.valueOf(HawkOSOperator.getProcessId()), appCfg.getPidFile());
		}
		
		HawkLog.logPrintln("server running......");
		
		// 进入事件主循环
		while (running && (loopState & LOOP_BREAK) == 0) {
			// The loop refreshes the logical time, runs onTick and sleeps; an exception from
			// onTick is logged and the loop keeps going.
			currentTime = HawkTime.getMillisecond();
			// 主线程事件轮循
			try {
				onTick();
			} catch (Exception e) {
				HawkException.catchException(e);
			}
			
			// 主轮循sleep间隔
			if (appCfg.tickPeriod > 0) {
				// With tickPeriod 0 or less there is no sleep, so the loop spins without pause.
				HawkOSOperator.osSleep(appCfg.tickPeriod);
			}
		}
		
		// 走到这里一般是进程关闭了，一些需要做主线程退出
		// 关闭服务器
		onClosed();
		// running is cleared only after onClosed, so onShutdown, which checks running before
		// waiting, still waits during the shutdown.
		running = false;
		HawkLog.logPrintln("hawk main loop exit");
		return true;
	}
	
    /**
     * 主循环驱动
     */
	@Override
	public boolean onTick() {
		// Delegates to HawkAppObj.onTick on the main thread.
		return super.onTick();
	}
	
	/**
	 * Executed when shutdown hook is executed.
	 */
	public void onShutdown() {
		// 停服时直接落地数据
		HawkDBManager.getInstance().landImmediately();
		
		// 设置标志位, 中断游戏主循环
		breakLoop();
		
		// 等待游戏主循环处理完成
		if (running) {
			// Waits only if the loop was running; LOOP_CLOSED is set in the finally of onClosed,
			// so the wait ends even when a subsystem close throws.
			while ((loopState & LOOP_CLOSED) != LOOP_CLOSED) {
				HawkOSOperator.sleep();
			}
		}
	}
	
	/**
	 * 关闭服务器事件回调
	 */
	protected void onClosed() {
		// Each subsystem is closed in its own try block, so one failure does not skip the rest;
		// the sequence is profilers, network, task manager, URL service, database, scripts, HTTP
		// server, timers, email, ZooKeeper.
		try {
			try {
				HawkSysProfiler.getInstance().close();
			} catch (Exception e) {
				HawkException.catchException(e);
			}

			try {
				HawkProfilerAnalyzer.getInstance().close();
			} catch (Exception e) {
				HawkException.catchException(e);
			}

			try {
				// The network layer is closed before the task manager and the database.
				HawkNetworkManager.getInstance().close();
			} catch (Exception e) {
				HawkException.catchException(e);
			}

			try {
				HawkTaskManager.getInstance().close();
			} catch (Exception e) {
				HawkException.catchException(e);
			}

			try {
				HawkHttpUrlService.getInstance().close();
			} catch (Exception e) {
				HawkException.catchException(e);
			}

			try {
				HawkDBManager.getInstance().close();
			} catch (Exception e) {
				HawkException.catchException(e);
			}

			try {
				HawkScriptManager.getInstance().close();
			} catch (Exception e) {
				HawkException.catchException(e);
			}

			try {
				HawkHttpServer.getInstance().close();
			} catch (Exception e) {
				HawkException.catchException(e);
			}

			try {
				HawkTimerManager.getInstance().stop();
			} catch (Exception e) {
				HawkException.catchException(e);
			}

			try {
				HawkEmailService.getInstance().close(false);
			} catch (Exception e) {
				HawkException.catchException(e);
			}

			try {
				HawkZkManager.getInstance().onClosed();
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		} finally {
			// LOOP_CLOSED is the signal onShutdown polls for, so it is set whatever happened
			// above.
			loopState |= LOOP_CLOSED;
		}
	}
	
	/**
	 * 获取应用对象管理块
	 */
	public HawkObjManager<HawkXID, HawkAppObj> getObjMan(int type) {
		// Returns null for a type that no createObjMan call has registered.
		return objMans.get(type);
	}

	/**
	 * 创建应用管理对象
	 */
	public HawkObjManager<HawkXID, HawkAppObj> createObjMan(int type, boolean lockable) {
		// Idempotent per type: an existing manager is returned unchanged and the lockable argument
		// is then ignored.
		HawkObjManager<HawkXID, HawkAppObj> objMan = getObjMan(type);
		if (objMan == null) {
			objMan = new HawkObjManager<HawkXID, HawkAppObj>(lockable);
			objMans.put(type, objMan);
		}
		return objMan;
	}
	
	/**
	 * 创建应用管理对象
	 * obj超时, 延迟移除时间
	 */
	public HawkObjManager<HawkXID, HawkAppObj> createObjMan(int type, boolean lockable, long objTimeout) {
		// If a manager for this type already exists it is returned as is, with no timeout set and
		// no sweeper added.
		HawkObjManager<HawkXID, HawkAppObj> objMan = getObjMan(type);
		if (objMan == null) {
			objMan = new HawkObjManager<HawkXID, HawkAppObj>(lockable);
			objMans.put(type, objMan);
			if (objTimeout > 0) {
				// The same objTimeout value serves as the manager's object timeout and as the
				// sweep's delay and period.
				objMan.setObjTimeout(objTimeout); 
				
				// A final local lets the anonymous tickable capture this manager.
				final HawkObjManager<HawkXID, HawkAppObj> tickObjMan = objMan;
				addTickable(new HawkPeriodTickable(objTimeout, objTimeout) {
					@Override
					public void onPeriodTick() {
						// Objects the manager removes for timeout are also dropped from their
						// thread tick set, and onRemoveTimeoutObj is called for each one.
						List<HawkAppObj> removeAppObjs = tickObjMan.removeTimeoutObj();
						if (removeAppObjs != null) {
							for (HawkAppObj appObj : removeAppObjs) {
								try {
									HawkLog.logPrintln("object removed by timeout, xid: {}", appObj.getXid());
									// The index is computed with getHashThread(threadNum) as in
									// createObj, so the xid leaves the same set it joined.
									int threadIdx = appObj.getXid().getHashThread(appCfg.getThreadNum());
									threadTickXids.get(threadIdx).remove(appObj.getXid());
									
									// obj被移除回调
									onRemoveTimeoutObj(appObj);
								} catch (Exception e) {
									// A failure on one object is logged and the sweep continues
									// with the others.
									HawkException.catchException(e);
								}
							}
							
							// The log records the manager type and how many objects this sweep
							// removed.
							HawkLog.logPrintln("object manager remove timeout obj, manager: {}, count: {}", type, removeAppObjs.size());
						}
					}
				});
				
			}
			
		}
		return objMan;
	}
	
	/**
	 * 创建对象
	 */
	public HawkObjBase<HawkXID, HawkAppObj> createObj(HawkXID xid) {
		// An invalid xid, an unregistered type or a null from onCreateObj all end with a null
		// return.
		if (xid.isValid()) {
			// 对象管理器
			HawkObjManager<HawkXID, HawkAppObj> objMan = getObjMan(xid.getType());
			if (objMan == null) {
				HawkLog.errPrintln("objMan type nonentity: {}", xid.getType());
				return null;
			}
			
			HawkAppObj appObj = onCreateObj(xid);
			if (appObj != null) {
				// The tick set is joined only when the manager accepts the object; a null from
				// allocObject is returned without the failure log below.
				HawkObjBase<HawkXID, HawkAppObj> objBase = objMan.allocObject(xid, appObj);
				if (objBase != null) {
					// E.g. with threadNum 4, getHashThread picks one of the four sets built in
					// init, and that thread's HawkTickTask receives this xid.
					int threadIdx = xid.getHashThread(appCfg.getThreadNum());
					threadTickXids.get(threadIdx).add(xid);
					HawkLog.logPrintln("create obj success, xid: {}", xid);
				}
				
				return objBase;
			}
		}
		
		HawkLog.errPrintln("create obj failed: {}", xid);
		return null;
	}
	
	/**
	 * 检测对象所在线程
	 * @param appObj
	 */
	public void checkObjectTickThread(HawkAppObj appObj) {
		// Re-adds an object's xid to its thread tick set when it is missing; null objects and
		// indexes beyond the set list are ignored.
		try {
			if (appObj == null) {
				return;
			}

			int threadIdx = appObj.getXid().getHashThread(appCfg.getThreadNum());
			if (threadIdx >= threadTickXids.size()) {
				return;
			}
			
			if (!threadTickXids.get(threadIdx).contains(appObj.getXid())) {
				threadTickXids.get(threadIdx).add(appObj.getXid());
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * 创建对象回调
	 * @param xid
	 * @return
	 */
	protected HawkAppObj onCreateObj(HawkXID xid) {
		// Returns null in this class, so createObj creates nothing until a subclass overrides
		// this.
		return null;
	}
	
	/**
	 * obj移除允许操作
	 */
	protected void onRemoveTimeoutObj(HawkAppObj appObj) {
    }
	
	/**
	 * 服务器性能统计分析函数
	 */
	public void profilerAnalyze() {
	}
	
	/**
	 * 获取协议名称
	 * 底层本地统计使用
	 * @param protoId
	 * @return
	 */
	public String getProtoName(int protoId) {
		// Returns null here; subclasses can map protocol ids to names.
		return null;
	}
	
	/**
	 * 服务器逻辑耗时是否超限
	 */
	public boolean isTimeOverlimit(long time) {
		// Strictly greater: with a protocol timeout of 100, 100 is within the limit and 101 is
		// over it.
		return time > appCfg.getProtoTimeout();
	}
	
	/**
	 * 服务器性能统计信息写入
	 */
	public void analyzerWrite(String key, String value, String type) {
	}

	/**
	 * 服务器性能统计信息读取, 本服
	 */
	public List<String> analyzerRead(String key, int start, int count, String type) {
		// Takes the server id from the HawkAppCfg singleton rather than the appCfg field.
		return analyzerRead(HawkAppCfg.getInstance().getServerId(), key, start, count, type);
	}
	
	/**
	 * 服务器性能统计信息读取
	 */
	public List<String> analyzerRead(String serverId, String key, int start, int count, String type) {
		// Returns an immutable empty list in this class.
		return Collections.emptyList();
	}
	
	/**
	 * Removes the object from its manager and its xid from the thread tick set; an invalid xid or
	 * unregistered type returns null and leaves the tick sets untouched.
	 */
	public HawkAppObj removeObj(HawkXID xid) {
		if (xid.isValid()) {
			// 对象管理器
			HawkObjManager<HawkXID, HawkAppObj> objMan = getObjMan(xid.getType());
			if (objMan != null) {
				HawkAppObj appObj = objMan.removeObject(xid);
				int threadIdx = xid.getHashThread(appCfg.getThreadNum());
				threadTickXids.get(threadIdx).remove(xid);
				return appObj;
			}
		}
		
		return null;
	}
	
	/**
	 * 查询应用对象实例
	 * @param xid
	 * @return
	 */
	public HawkObjBase<HawkXID, HawkAppObj> queryObject(HawkXID xid) {
		// Looks the object up without locking it; null or invalid xids and unknown types give
		// null.
		if (xid == null || !xid.isValid()) {
			return null;
		}
		
		HawkObjManager<HawkXID, HawkAppObj> objMan = objMans.get(xid.getType());
		if (objMan != null) {
			return objMan.queryObject(xid);
		}
		
		return null;
	}
		
	/**
	 * 锁定应用对象实例
	 * @param xid
	 * @return
	 */
	public HawkObjBase<HawkXID, HawkAppObj> lockObject(HawkXID xid) {
		// The dispatch methods pair a non-null result with unlockObj in their finally blocks; a
		// null from the manager is logged.
		if (xid == null || !xid.isValid()) {
			return null;
		}
		
		HawkObjManager<HawkXID, HawkAppObj> objMan = objMans.get(xid.getType());
		if (objMan != null) {
			HawkObjBase<HawkXID, HawkAppObj> appObj = objMan.lockObject(xid);
			if (appObj == null) {
				HawkLog.errPrintln("lock app object failed, xid: {}", xid);
			}
			
			return appObj;
		}
		
		return null;
	}
	
	/**
	 * 连接打开事件
	 */
	public boolean onSessionOpened(HawkSession session) {
		// A positive session PPS setting gives each new session a HawkPPSSecurity instance before
		// the network manager is told of it.
		if (HawkAppCfg.getInstance().getSessionPPS() > 0) {
			// add对应的session安全模块, 加解密
			session.setSecurity(new HawkPPSSecurity());
		}
		
		HawkNetworkManager.getInstance().onSessionOpened(session);
		return true;
	}
	
	/**
	 * 接收到session协议
	 * @param session
	 * @param protocol
	 * @return
	 */
	public boolean onSessionProtocol(HawkSession session, HawkProtocol protocol) {
		// Protocols are accepted only while running and only from sessions bound to an app object.
		if (!running || session == null || protocol == null) {
			return false;
		}
		
		// 检测会话是否有应用对象绑定
		if (session.getAppObject() == null) {
			return false;
		}

		// 投递协议到对应线程队列
		return HawkTaskManager.getInstance().postProtocol(session.getAppObject().getXid(), protocol);
	}
	
	/**
	 * 连接因为闲置被关闭事件
	 */
	public void onSessionIdle(ChannelHandlerContext context) {
		// Logs the remote address and closes the channel; errors are caught and logged.
		try {
			// 连接因为闲置被关闭
			HawkLog.logPrintln("session closed by idle timeout, addr: {}", context.channel().remoteAddress());
			context.channel().close();
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * 连接关闭事件
	 */
	public void onSessionClosed(HawkSession session) {
		// Passes the closed session to the network manager.
		HawkNetworkManager.getInstance().onSessionClosed(session);
	}
	
	/**
	 * 触发iptables防火墙阻止, 需要返回的提示信息
	 */
	public HawkProtocol onRefuseByIptables(String ip, int usage) {
    // Returns null here; subclasses override to supply a protocol for connections refused by the
    // IP filter.
    return null;
  }
	
	/**
	 * 触发连接数超过上限, 阻止同时连接
	 */
	public HawkProtocol onRefuseByOverload(HawkSession session) {
		// Returns null here; subclasses override to supply a protocol for connections refused when
		// the connection limit is reached.
		return null;
	}
	
	/**
	 * 触发单ip连接太快, 阻止同时连接
	 */
	public HawkProtocol onRefuseByConnectSpeed() {
		// Returns null here; subclasses override to supply a protocol for connections from an IP
		// that connects too fast.
		return null;
	}
	
	/**
	 * 异常上报事件
	 */
	public void reportException(Throwable throwable, Object... params) {
	}
	
	/**
	 * 检查消息是否关闭
	 * @param msgId
	 * @param msgName
	 * @return
	 */
	public boolean isMsgClosed(int msgId, String msgName) {
		// Returns false here, so no message is closed until a subclass overrides this.
		return false;
	}
	
	/**
	 * 检查协议是否关闭
	 * @param protoType
	 * @return
	 */
	public boolean isProtocolClosed(int protoType) {
		// Returns false here, so dispatchProtocol accepts every protocol type.
		return false;
	}
	
	/**
	 * 系统对象
	 * @param xid
	 * @return
	 */
	public boolean isSystemAppObj(HawkXID xid) {
		// Returns false here, so dispatchProtocol checks the session of every protocol.
		return false;
	}
	
	/**
	 * 投递消息到自身
	 * @param objMsg
	 * @return
	 */
	public boolean postMsg(HawkMsg objMsg) {
		// Posts to task thread 0 with the message target left as the caller set it.
		if (!running || objMsg == null) {
			return false;
		}
		
		// 投递消息
		return HawkTaskManager.getInstance().postMsg(objMsg, 0);
	}
	
	/**
	 * 投递消息到目标对象
	 * 
	 * @param targetObj
	 * @param objMsg
	 * @return
	 */
	public boolean postMsg(HawkAppObj targetObj, HawkMsg objMsg) {
		// A null target object returns false.
		if (targetObj != null) {
			return postMsg(targetObj.getXid(), objMsg);
		}

		return false;
	}
	
	/**
	 * 投递消息到目标对象
	 * @param objMsg
	 * @return
	 */
	public boolean postMsg(HawkXID xid, HawkMsg objMsg) {
		// Overwrites the message target with xid before posting to thread 0.
		if (!running || xid == null || objMsg == null) {
			return false;
		}
		
		// 设置消息的投递对象
		objMsg.setTarget(xid);
		
		// 投递消息, app线程默认为主线程
		return HawkTaskManager.getInstance().postMsg(objMsg, 0);
	}
	
	/**
	 * 对象分发协议
	 */
	public boolean dispatchProtocol(HawkXID xid, HawkProtocol objProtocol) {
		// Steps: reject closed protocol types, drop protocols whose session is no longer active,
		// then lock, validate, handle, unlock and time.
		if (xid == null || !xid.isValid() || objProtocol == null) {
			return false;
		}
		
		// 协议被关闭了
		if (isProtocolClosed(objProtocol.getType())) {
			HawkLog.debugPrintln("protocol has been closed, protocol: {}", objProtocol.getType());
			return false;
		}
		
		// 非系统对象判断session
		if (!isSystemAppObj(xid) && !objProtocol.getSession().isActive()) {
			// A closed session returns true, so the dropped protocol counts as handled.
			HawkLog.logPrintln("dispatch protocol discard by session closed, protocol: {}", objProtocol.getType());
			return true;
		}
		
		// 对象加锁
		HawkObjBase<HawkXID, HawkAppObj> objBase = lockObject(xid);
		if (objBase != null) {
			// The start time is taken before the validity check, so the finally block always has a
			// base time.
			long beginTimeMs = HawkTime.getMillisecond();
			try {
				// 对象有效
				if (!objBase.isObjValid()) {
					// An invalid object returns false; finally still unlocks it and records the
					// elapsed time.
					return false;
				}
				objBase.setVisitTime(beginTimeMs);
				
				// 调用协议接口
				return objBase.getImpl().onProtocol(objProtocol);
			} catch (Exception e) {
				// A handler exception is logged with the xid, then finally runs and the method
				// returns false.
				HawkException.catchException(e, xid);
			} finally {
				// 释放对象锁
				objBase.unlockObj();

				// 逻辑时间计算
				long costTimeMs = HawkTime.getMillisecond() - beginTimeMs;
				// 协议逻辑耗时统计
				HawkProfilerAnalyzer.getInstance().addProtocolHandleInfo(objProtocol.getType(), costTimeMs);
				// 耗时长统计
				if (costTimeMs > appCfg.getProtoTimeout()) {
					// Slow handling is logged on a strictly greater comparison, e.g. 120 ms
					// against a 100 ms limit.
					HawkLog.logPrintln("dispatch protocol timeout, protocol: {}, costtime: {}", objProtocol.getType(), costTimeMs);
				}
			}
		} else {
			HawkLog.errPrintln("dispatch protocol lock object miss, xid: {}", xid);
		}

		return false;
	}
	
	/**
	 * 对象分发消息
	 */
	public boolean dispatchMsg(HawkXID xid, HawkMsg objMsg) {
		// Same lock, validate, handle and unlock steps as dispatchProtocol, without the session
		// check.
		if (xid == null || !xid.isValid() || objMsg == null) {
			return false;
		}
		
		// 消息被关闭了
		if (isMsgClosed(objMsg.getTypeId(), objMsg.getClsName())) {
			HawkLog.debugPrintln("msg has been closed, id: {}, name: {}", objMsg.getTypeId(), objMsg.getClsName());
			return false;
		}
		
		// 对象加锁
		HawkObjBase<HawkXID, HawkAppObj> objBase = lockObject(xid);
		if (objBase != null) {
			long beginTimeMs = HawkTime.getMillisecond();
			try {
				// 对象有效
				if (!objBase.isObjValid()) {
					return false;
				}
				objBase.setVisitTime(beginTimeMs);
				
				// 调用消息接口
				return objBase.getImpl().onMessage(objMsg);
			} catch (Exception e) {
				HawkException.catchException(e, xid);
			} finally {
				// 释放对象锁
				objBase.unlockObj();

				// 逻辑时间计算
				long costTimeMs = HawkTime.getMillisecond() - beginTimeMs;
				// 消息逻辑耗时统计
				HawkProfilerAnalyzer.getInstance().addMsgHandleInfo(objMsg.getMsgName(), costTimeMs);
				// 耗时长统计
				if (costTimeMs > appCfg.getProtoTimeout()) {
					HawkLog.logPrintln("dispatch msg timeout, typeId: {}, clsName: {}, costtime: {}", 
							objMsg.getTypeId(), objMsg.getClsName(), costTimeMs);
				}
			}
		} else {
			HawkLog.errPrintln("dispatch msg lock object miss, xid: {}", xid);
		}

		return false;
	}
	
	/**
	 * 对象分发rpc消息
	 */
	public boolean dispatchRpcMsg(HawkRpcMsg objRpc) {
		// RPC messages go to the object named by their target, after the same closed-message
		// check.
		if (objRpc == null || isMsgClosed(objRpc.getTypeId(), objRpc.getClsName())) {
			return false;
		}
		
		// 对象加锁
		HawkObjBase<HawkXID, HawkAppObj> objBase = getInstance().lockObject(objRpc.getTarget());
		if (objBase != null) {			
			// A message with an RPC invoker is handled as a request, one without as a response;
			// isRequest only feeds the timeout log.
			boolean isRequest = true;
			long beginTimeMs = HawkTime.getMillisecond();
			
			try {
				// 对象有效
				if (!objBase.isObjValid()) {
					return false;
				}
				objBase.setVisitTime(beginTimeMs);
				
				// 分发
				if (objRpc.getRpcInvoker() != null) {
					// HawkMsgManager runs the request or response against the locked object.
					HawkMsgManager.getInstance().onRpcRequest(objBase.getImpl(), objRpc);
				} else {
					isRequest = false;
					HawkMsgManager.getInstance().onRpcResponse(objBase.getImpl(), objRpc);
				}
				return true;
			} catch (Exception e) {
				HawkException.catchException(e);
			} finally {
				// 释放对象锁
				objBase.unlockObj();
				
				// 逻辑时间计算
				long costTimeMs = HawkTime.getMillisecond() - beginTimeMs;
				// 消息逻辑耗时统计
				HawkProfilerAnalyzer.getInstance().addMsgHandleInfo(objRpc.getMsgName(), costTimeMs);
				// 耗时长统计
				if (costTimeMs > appCfg.getProtoTimeout()) {
					HawkLog.logPrintln("dispatch rpc timeout, isRequest: {}, typeId: {}, msgName: {}, costtime: {}", 
							isRequest, objRpc.getTypeId(), objRpc.getMsgName(), costTimeMs);
				}
			}
		} else {
			HawkLog.errPrintln("dispatch rpc lock object miss, xid: {}", objRpc.getTarget());
		}

		return false;
	}
	
	/**
	 * 对象分发notify消息
	 */
	public boolean dispatchNotifyMsg(HawkNotifyMsg objNotify) {
		// Notify messages follow the same path as RPC messages, through onMsgNotify.
		if (objNotify == null || isMsgClosed(objNotify.getTypeId(), objNotify.getClsName())) {
			return false;
		}
		
		// 对象加锁
		HawkObjBase<HawkXID, HawkAppObj> objBase = getInstance().lockObject(objNotify.getTarget());
		if (objBase != null) {
			long beginTimeMs = HawkTime.getMillisecond();
			try {
				// 对象有效
				if (!objBase.isObjValid()) {
					return false;
				}				
				objBase.setVisitTime(beginTimeMs);
				
				// 分发
				HawkMsgManager.getInstance().onMsgNotify(objBase.getImpl(), objNotify);
				return true;
			} catch (Exception e) {
				HawkException.catchException(e);
			} finally {
				// 释放对象锁
				objBase.unlockObj();
				
				// 逻辑时间计算
				long costTimeMs = HawkTime.getMillisecond() - beginTimeMs;
				// 消息逻辑耗时统计
				HawkProfilerAnalyzer.getInstance().addMsgHandleInfo(objNotify.getMsgName(), costTimeMs);
				// 耗时长统计
				if (costTimeMs > appCfg.getProtoTimeout()) {
					HawkLog.logPrintln("dispatch notify timeout, typeId: {}, msgName: {}, costtime: {}", 
							objNotify.getTypeId(), objNotify.getMsgName(), costTimeMs);
				}
			}
		} else {
			HawkLog.errPrintln("dispatch notify lock object miss, xid: {}", objNotify.getTarget());
		}

		return false;
	}
	
	/**
	 * 对象分发tick驱动
	 */
	public boolean dispatchTick(HawkXID xid) {
		// Unlike the other dispatch methods, ticks do not refresh the visit time, record profiler
		// data or log a missed lock.
		if (xid == null || !xid.isValid()) {
			return false;
		}
		
		// 对象加锁
		HawkObjBase<HawkXID, HawkAppObj> objBase = lockObject(xid);
		if (objBase != null) {
			long beginTimeMs = HawkTime.getMillisecond();
			try {
				if (!objBase.isObjValid()) {
					return false;
				}
				
				// 调用对象心跳驱动接口, 这里要注意销毁时有没有hold住对象
				return objBase.getImpl().onTick();
			} catch (Exception e) {
				HawkException.catchException(e, xid);
			} finally {
				// 释放对象锁
				objBase.unlockObj();
				
				// 逻辑时间计算
				long costTimeMs = HawkTime.getMillisecond() - beginTimeMs;
				if (costTimeMs > appCfg.getProtoTimeout()) {
					HawkLog.logPrintln("dispatch tick timeout, xid: {}, costtime: {}", xid, costTimeMs);
				}
			}
		}
		return false;
	}
	
	/**
	 * 获取服对应的脚本uri
	 */
	public String getServerScriptUri(String serverId) {
		// Returns null here; subclasses map a server id to its script URI.
		return null;
	}
	
	/**
	 * 组装配置数据
	 */
	public boolean assembleConfigData() {
		// Returns true here; subclasses assemble config data.
		return true;
	}
	
	/**
	 * 更新配置数据
	 */
	public boolean reloadConfigData(List<String> updateList) {
		// Exceptions during reload are logged and reported as false.
		try {
			return HawkConfigManager.getInstance().updateReload(updateList);
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return false;
	}
	
	/**
	 * 更新数据配置加载完成
	 */
	public boolean onConfigReload(HawkConfigStorage storage) {
		// Returns true here; subclasses react to reloaded config storage.
		return true;
	}
	
	public Instrumentation getInstrumentation() {
		// Returns null here; subclasses can supply an Instrumentation instance.
		return null;
	}
	
	/**
	 * Does nothing here; init calls it when ZooKeeper config is to be saved to disk.
	 */
	public void saveZkConfig(String zkPath, String filePath) {
		
	}
	
	/**
	 * Does nothing here; init calls it when config comes from ZooKeeper.
	 */
	public void addZkListener() {
		
	}
	
}
