/*
 * Runs all database work for the program through Hibernate against MySQL, as a lazily created
 * singleton. init loads the Hibernate config, applies connection settings and JDBC timeouts,
 * registers every @Entity class found in the given packages and checks column ids against a saved
 * dbprop.json; the session factory is then built by buildSessionFactory or on the first
 * getSession. Each synchronous operation opens its own session, flushes and closes it, counts the
 * operation and reports calls slower than dbOpTimeout. The async methods queue EntityOp objects in
 * a time-ordered map, and the manager thread in run lands each op when it is due, either itself or
 * by handing it to a worker pool chosen by entity hash. A connection error or a failed keep-alive
 * query switches the manager into an exception state, in which write ops are cached and replayed
 * after a later keep-alive query succeeds.
 */
package org.zalvilor.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.mysql.jdbc.exceptions.MySQLTimeoutException;
import com.mysql.jdbc.exceptions.jdbc4.MySQLNonTransientConnectionException;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.collection.ConcurrentHashSet;
import org.zalvilor.db.entityflag.EntityFlag;
import org.zalvilor.db.entityop.EntityFailedOp;
import org.zalvilor.db.entityop.EntityFailedOpTask;
import org.zalvilor.db.entityop.EntityOp;
import org.zalvilor.db.entityop.EntityOpPool;
import org.zalvilor.db.entityop.EntityOpTask;
import org.zalvilor.db.interceptor.HawkSqlInterceptor;
import org.zalvilor.db.serializer.HawkDBChecker;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.os.HawkRand;
import org.zalvilor.os.HawkTime;
import org.zalvilor.profiler.HawkProfilerAnalyzer;
import org.zalvilor.task.HawkTaskManager;
import org.zalvilor.thread.HawkThreadPool;
import org.zalvilor.util.HawkClassScaner;
import org.zalvilor.uuid.HawkUUIDGenerator;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.jdbc.Work;

/**
 * 数据库管理类
 * 负责数据库的所有操作
 *
 */
public class HawkDBManager implements Runnable {
	//异步操作索引上限
	static final int MAX_ASYNC_INDEX = 10000;
	
	/**
	 * 数据库配置
	 */
	protected Configuration conf;
	
	/**
	 * 会话工厂
	 */
	SessionFactory sessionFactory;
	
	/**
	 * 是否在运转
	 */
	protected volatile boolean running;
	
	/**
	 * 数据库关键字段检查对象
	 */
	protected HawkDBChecker dbChecker;
	
	/**
	 * 是否立即落地
	 */
	protected boolean landImmediately;
	
	/**
	 * 风险检查时间
	 */
	protected long riskCheckTime;
	
	/**
	 * 数据操作类型
	 */
	public static class OpType {
		/**
		 * 非操作
		 */
		public static int NONE = -1;
		/**
		 * 对象插入
		 */
		public static int INSERT = 0;
		/**
		 * 对象删除
		 */
		public static int DELETE = 1;
		/**
		 * 对象更新
		 */
		public static int UPDATE = 2;
		/**
		 * 数据查询
		 */
		public static int SELECT = 3;
		/**
		 * 操作类型数量
		 */
		public static int COUNT = 4;
	}
	
	/**
	 * 数据库请求处理告警时间
	 */
	protected long dbOpTimeout = 100;
	
	/**
	 * 数据库操作次数
	 */
	protected AtomicLong[] opTimes;
	
	/**
	 * 数据库操作失败
	 */
	private AtomicInteger errorCount;
	
	/**
	 * 异步操作间隔
	 */
	protected int asyncPeriod;
	/**
	 * 异步数据库操作处理线程
	 */
	protected Thread asyncThread;
	/**
	 * 数据库请求处理线程池
	 */
	protected HawkThreadPool threadPool;

	/**
	 * 异步数据落地操作队列
	 */
	ConcurrentSkipListMap<Long, EntityOp> asyncMap;
	/**
	 * 异步数据落地任务计数
	 */
	private AtomicInteger asyncCount;
	
	/**
	 * 索引对象
	 */
	private AtomicLong asyncIndex;
	
	/**
	 * 异步操作对象临时池
	 */
	private EntityOpPool entityOpPool;
	
	/**
	 * 对象操作计数
	 */
	Map<Class<?>, AtomicInteger> entityOpCount;
	
	/**
	 * 数据库异常状态
	 */
	private boolean dbInException;
	
	/**
	 * 异常操作缓存
	 */
	private Queue<EntityFailedOp> failedEntities;
	/**
	 * 异常操作键值
	 */
	private Set<String> failedKeySet;
	
	/**
	 * 是否执行风险检查
	 */
	private volatile boolean riskCheckEnable = true;
	/**
	 * 数据库保活查询
	 */
	private String checkAliveSql = "SELECT 1";
		
	/**
	 * 单例对象
	 */
	private static HawkDBManager instance = null;
	
	
	/**
	 * 获取单例对象
	 * @return
	 */
	public static HawkDBManager getInstance() {
		// The object is created on the first call and returned on every later call. Creating it
		// only builds counters and queues; nothing touches the database until init runs.
		if (instance == null) {
			instance = new HawkDBManager();
		}
		return instance;
	}
	
	/**
	 * 私有构造函数
	 */
	private HawkDBManager() {
		// With landImmediately false, executeAsyncOp waits for each queued op's land time. The
		// manager starts out of the exception state, so writes go straight to the database.
		landImmediately = false;
		dbInException = false;
		
		// There is one counter per op type, indexed by the OpType values INSERT 0, DELETE 1,
		// UPDATE 2 and SELECT 3. NONE is -1 and has no slot, and incDbOpTimes drops it.
		opTimes = new AtomicLong[OpType.COUNT];
		for (int i = 0; i < OpType.COUNT; i++) {
			opTimes[i] = new AtomicLong();
		}
		
		errorCount = new AtomicInteger();
		// Keys are land time times MAX_ASYNC_INDEX plus a rolling index. The skip list keeps them
		// sorted, so firstEntry is always the op due earliest.
		asyncMap = new ConcurrentSkipListMap<Long, EntityOp>();
		asyncCount = new AtomicInteger();
		asyncIndex = new AtomicLong();
		// This is a concurrent map because incDbOpTimes can add classes from worker pool threads
		// as well as the manager thread.
		entityOpCount = new ConcurrentHashMap<Class<?>, AtomicInteger>();
		
		// The key set mirrors the queue with one "hash-opType" string per cached op, so the same
		// failed op is not cached twice while it still waits.
		failedEntities = new LinkedBlockingQueue<EntityFailedOp>();
		failedKeySet = new ConcurrentHashSet<String>();
	}
	
	/**
	 * 初始化数据库
	 * @param hbmXml
	 * @param connUrl
	 * @param userName
	 * @param passWord
	 * @param entityPackages
	 * @return
	 */
	public boolean init(String hbmXml, String connUrl, String userName, String passWord, String entityPackages) {
		try {
			// The MySQL driver class is loaded first. If it is missing, init returns false before
			// any configuration is read.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (Exception e) {
			HawkException.catchException(e);
			return false;
		}
		
		try {
			// A second init keeps the already parsed hbm config. It only overrides the properties
			// below and registers the scanned classes again.
			if (this.conf == null) {
				// The path is a plain string join of the work path and hbmXml, with no separator
				// added between them.
				String fileName = HawkOSOperator.getWorkPath() + hbmXml;
				this.conf = new Configuration();
				this.conf.configure(new File(fileName));
			}

			// The arguments of init override any url, user or password given in the xml file.
			this.conf.setProperty("hibernate.connection.url", connUrl);
			this.conf.setProperty("hibernate.connection.username", userName); 
			this.conf.setProperty("hibernate.connection.password", passWord);
			
			// Timeouts from the app config apply only when the hibernate config leaves them unset
			// and the value is above 0. Hibernate hands only "hibernate.connection.*" properties to
			// the driver (the config xml loader adds the prefix to its own names).
			if (!hasConnProperty("connectTimeout")) {
				int connectTimeout = HawkAppCfg.getInstance().getJdbcConnectTimeout();
				if (connectTimeout > 0) {
					conf.setProperty("hibernate.connection.connectTimeout", String.valueOf(connectTimeout));
				}
			}
			
			if (!hasConnProperty("socketTimeout")) {
				int socketTimeout = HawkAppCfg.getInstance().getJdbcSocketTimeout();
				if (socketTimeout > 0) {
					conf.setProperty("hibernate.connection.socketTimeout", String.valueOf(socketTimeout));
				}
			}
			
			// Both MySQL driver flags are switched on unless the config names them. A query that
			// passes its timeout is then cut off and also closes its connection, which surfaces to
			// catchDBException as a connection-type failure.
			if (!hasConnProperty("enableQueryTimeouts")) {
				conf.setProperty("hibernate.connection.enableQueryTimeouts", String.valueOf(true));
			}
			
			if (!hasConnProperty("queryTimeoutKillsConnection")) {
				conf.setProperty("hibernate.connection.queryTimeoutKillsConnection", String.valueOf(true));
			}
			
			// 设置自定义sql拦截器
			this.conf.setInterceptor(new HawkSqlInterceptor());
			// 自定义jdbc批量代理工厂
			this.conf.setProperty("hibernate.jdbc.factory_class",
					"org.zalvilor.db.batcher.HawkBatchingBatcherFactory");
			
			// The package list is comma separated and each part is trimmed. For example "a.b, c.d"
			// scans "a.b" and then "c.d".
			String[] entityPackageArray = entityPackages.split(",");
			if (entityPackageArray != null) {
				for (String entityPackage : entityPackageArray) {
					entityPackage = entityPackage.trim();
					HawkLog.logPrintln("init entity package: {}", entityPackage);
					
					// Only classes carrying @Entity are returned. Each one is registered with
					// Hibernate, its column fields are recorded in HawkDBEntity and its op counter
					// starts at zero.
					List<Class<?>> classList = HawkClassScaner.scanClassesFilter(entityPackage.trim(),
							Entity.class);
					for (Class<?> entityClass : classList) {
						conf.addAnnotatedClass(entityClass);
						
						// 填充实体对象的字段
						fillEntityColumnFields(entityClass);
						
						HawkLog.logPrintln("scan database entity: {}", entityClass.getSimpleName());
						entityOpCount.put(entityClass, new AtomicInteger());
					}
				}
			}
			
			// The risk check clock starts at init, so the first check in dbRiskCheck comes one
			// configured period later.
			riskCheckTime = HawkTime.getMillisecond();
			
			// 数据库操作超时
			if (HawkAppCfg.getInstance() != null) {
				// The value is in milliseconds and applies to every operation's slow-call report.
				// Values under 10 are still used; they are only logged as unreasonable.
				dbOpTimeout = HawkAppCfg.getInstance().getDbOpTimeout();
				if (dbOpTimeout < 10) {
					HawkLog.errPrintln("dbOpTimeout is unreasonable: {}", dbOpTimeout);
				}
			}
		
			// 检查数据库叙述索引
			if (!dbPropIndexCheck()) {
				return false;
			}
			
			// running is set only after every step above has succeeded. The write methods and
			// processFailedEntities read it to decide whether to cache failures or write directly.
			running = true;
			HawkLog.logPrintln("init database, connUrl: {}, userName: {}, hbmXml: {}",
					connUrl, userName, hbmXml);
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		return false;
	}
	
	/**
	 * 是否已设置jdbc连接属性, with or without the "hibernate." prefix
	 * @param name
	 * @return
	 */
	private boolean hasConnProperty(String name) {
		// Either spelling counts as set. For example, a config that gives
		// "connection.socketTimeout" keeps its own value, and the app config timeout is not
		// applied.
		return conf.getProperty("connection." + name) != null
				|| conf.getProperty("hibernate.connection." + name) != null;
	}
	
	/**
	 * 数据库属性字段索引检查
	 * @return
	 */
	private boolean dbPropIndexCheck() {
		// dbprop.json is a relative path, read from and written to the process working directory.
		// Every column id recorded on an earlier start must keep the same value in the current
		// HawkDBEntity.getColumnIdProp() map.
		String propFile = "dbprop.json";
		JSONObject lastInfo = new JSONObject();
		try {
			// If the file is missing, or reading or parsing it fails, lastInfo stays empty. The
			// check then passes and the file is written fresh.
			if (HawkOSOperator.existFile(propFile)) {
				String propText = HawkOSOperator.readTextFile(propFile);
				lastInfo = JSON.parseObject(propText);
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		JSONObject propInfo = HawkDBEntity.getColumnIdProp();
		// Only classes and columns already in the saved file are compared, so new ones always
		// pass. For example, saved {"A":{"x":1}} against current {"A":{"x":1,"y":2}} passes, but
		// current {"A":{"x":2}} throws.
		for (String clsName : lastInfo.keySet()) {
			JSONObject lastProp = lastInfo.getJSONObject(clsName);
			JSONObject currProp = propInfo.getJSONObject(clsName);
			
			for (Entry<String, Object> entry : lastProp.entrySet()) {
				int propId = (Integer) entry.getValue();
				if (propId != currProp.getIntValue(entry.getKey())) {
					HawkLog.errPrintln("entity cloumn idprop cannot modify, entity: {}, column: {}", clsName, entry.getKey());
					throw new RuntimeException("entity cloumn idprop cannot modify, entity: " + clsName + ", column: " + entry.getKey());
				}
			}
		}
		
		// The current map is saved only after the comparison passes. It becomes the baseline the
		// next start is checked against.
		String fmtJson = JSON.toJSONString(propInfo, SerializerFeature.PrettyFormat);
		HawkOSOperator.saveAsFile(fmtJson, propFile);
		return true;
	}
	
	/**
	 * 填充对象表字段
	 * @param entityClass
	 */
	private void fillEntityColumnFields(Class<?> entityClass) {
		// Only fields declared on the class itself are read; inherited fields are not. columnList
		// and fieldList are filled together, so index i of each describes the same column.
		List<Field> fieldList = new LinkedList<Field>();
		List<Field> transientList = new LinkedList<Field>();
		List<String> columnList = new LinkedList<String>();
		
		Field fields[] = entityClass.getDeclaredFields();
		for (Field field : fields) {
			Column column = field.getAnnotation(Column.class);
			if (column != null) {
				field.setAccessible(true);
				fieldList.add(field);
				columnList.add(column.name());
				
			} else { 
				// 排除系统字段
				if (field.isSynthetic() || (field.getModifiers() & Modifier.FINAL) > 0
						|| (field.getModifiers() & Modifier.STATIC) > 0) {
					continue;
				}
				
				if (field.getAnnotation(Transient.class) == null) {
					throw new RuntimeException("entity field annotation must be column or transient: " + entityClass.getSimpleName());
				}
				
				field.setAccessible(true);
				transientList.add(field);
			}
			
			// uuid 生成字段
			if (field.getAnnotation(GeneratedValue.class) != null) {
				if (HawkDBEntity.getUUIDField(entityClass.getSimpleName()) == null) {
					HawkDBEntity.addUUIDField(entityClass.getSimpleName(), field);
				} else {
					HawkLog.errPrintln("entity class has multi uuid field, entity: {}", entityClass.getName());
				}
			}
		}
		
		// 登记表名及字段
		Table table = entityClass.getAnnotation(Table.class);
		// A class without @Table is registered with a null table name.
		if (table != null) {
			HawkDBEntity.addColumnFields(entityClass.getSimpleName(), table.name(), columnList, fieldList, transientList);
		} else {
			HawkDBEntity.addColumnFields(entityClass.getSimpleName(), null, columnList, fieldList, transientList);
		}
	}
	
	/**
	 * 构建数据库会话工厂
	 * @return
	 */
	public boolean buildSessionFactory() {
		// The method returns false when there is no config yet or a factory already exists, so a
		// live factory is never replaced.
		if (conf == null || sessionFactory != null) {
			return false;
		}
		
		this.sessionFactory = conf.buildSessionFactory();
		return true;
	}
	
	public HawkDBChecker getDBChecker() {
		return dbChecker;
	}

	public void setDBChecker(HawkDBChecker dbChecker) {
		this.dbChecker = dbChecker;
	}

	/**
	 * 启动异步数据落地线程
	 * @param asyncPeriod
	 * @param poolSize
	 * @return
	 */
	public boolean startAsyncThread(int asyncPeriod, int poolSize) {
		// Only the first call starts anything; later calls return false and ignore their
		// arguments. A pool is made only when poolSize is above 1. Without it, createAsync and
		// deleteAsync write in the caller, and queued updates land on the manager thread itself.
		if (asyncThread == null) {
			this.asyncPeriod = asyncPeriod;
			asyncThread = new Thread(this);
			asyncThread.setName("DBManager");
			asyncThread.start();
			
			if (poolSize > 1) {
				threadPool = new HawkThreadPool("DBExecutor");
				threadPool.initPool(poolSize);
				threadPool.start();
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * 获取异步数据落地周期
	 * @return
	 */
	public int getAsyncPeriod() {
		return asyncPeriod;
	}
	
	public void setAsyncPeriod(int asyncPeriod) {
		this.asyncPeriod = asyncPeriod;
	}

	/**
	 * 获取异步操作队列长度
	 * @return
	 */
	public int getAsyncListSize() {
		// This counter is raised by the async methods and lowered by executeAsyncOp for each op it
		// hands on. It can therefore differ from asyncMap.size().
		return this.asyncCount.get();
	}
	
	/**
	 * 获取失败操作队列长度
	 * @return
	 */
	public int getFailedListSize() {
		return this.failedEntities.size();
	}
	
	/**
	 * 强制落地
	 */
	public void landImmediately() {
		// The next executeAsyncOp pass lands every queued op whatever its land time, and clears
		// the flag at its end.
		this.landImmediately = true;
	}
	
	/**
	 * 获取错误次数
	 * @return
	 */
	public int getErrorCount() {
		return errorCount.get();
	}
	
	/**
	 * 是否数据库异常
	 * @return
	 */
	public boolean isDbInException() {
		return dbInException;
	}
	
	/**
	 * 是否风险检查
	 * @return
	 */
	public boolean isRiskCheckEnable() {
		return riskCheckEnable;
	}

	public void setRiskCheckEnable(boolean riskCheckEnable) {
		this.riskCheckEnable = riskCheckEnable;
	}

	/**
	 * 获取操作池大小
	 * @return
	 */
	public long getEntityOpPoolSize() {
		// This is the total of borrowed and idle op objects, and 0 when no pool is in use.
		if (entityOpPool != null) {
			return this.entityOpPool.getNumActive() + this.entityOpPool.getNumIdle();
		}
		
		return 0;
	}
	
	/**
	 * 获取异步处理线程池
	 * @return
	 */
	public HawkThreadPool getThreadPool() {
		return threadPool;
	}

	/**
	 * 获取操作对象池
	 * @return
	 */
	public EntityOpPool getEntityOpPool() {
		return entityOpPool;
	}
	
	/**
	 * 数据库保活查询语句
	 * @param checkAliveSql
	 */
	public void setCheckAliveSql(String checkAliveSql) {
		this.checkAliveSql = checkAliveSql;
	}
	
	/**
	 * 增加数据库操作次数
	 * @param type
	 * @param entityClass
	 */
	private void incDbOpTimes(int type, Class<?> entityClass) {
		// Out-of-range types such as NONE (-1) are not counted anywhere.
		if (type < 0 || type >= OpType.COUNT) {
			return;
		}
		
		opTimes[type].incrementAndGet();
		// Per-class counts are kept only while the analyzer is enabled. putIfAbsent followed by
		// get lets racing threads share one counter for a class first seen after init.
		if (HawkAppCfg.getInstance().isAnalyzerEnable() && entityClass != null) {
			AtomicInteger opCount = entityOpCount.get(entityClass);
			if (opCount == null) {
				entityOpCount.putIfAbsent(entityClass, new AtomicInteger(0));
				opCount = entityOpCount.get(entityClass);
			}
		
			opCount.incrementAndGet();
		}
	}
	
	/**
	 * 获取数据库操作次数
	 * @param type
	 * @return
	 */
	public long getDbOpTimes(int type) {
		if (type < 0 || type >= OpType.COUNT) {
			return 0;
		}
		
		return opTimes[type].get();
	}
	
	/**
	 * 获取实体操作计数
	 * @return
	 */
	public Map<String, Integer> getEntityOpCount() {
		// This is a snapshot keyed by simple class name. Classes sharing a simple name overwrite
		// each other here.
		Map<String, Integer> opCountMap = new HashMap<String, Integer>();
		for (Entry<Class<?>, AtomicInteger> entry : entityOpCount.entrySet()) {
			opCountMap.put(entry.getKey().getSimpleName(), entry.getValue().get());
		}
		
		return opCountMap;
	}
	
	/**
	 * 获取数据库任务池任务大小
	 * @return
	 */
	public int getThreadPoolTaskSize() {
		if (threadPool != null) {
			// The pool's long count of waiting tasks is narrowed to int.
			return (int) threadPool.getWaitTaskCount();
		}
		
		return 0;
	}
	
	/**
	 * 获取数据库会话工厂
	 * @return
	 */
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
	
	/**
	 * 打开数据库会话
	 * @return
	 */
	public Session getSession() {
		// The factory is built on first use. The lock is on SessionFactory.class, and
		// buildSessionFactory refuses to build twice, so racing first callers build a single
		// factory. null is returned when there is no config.
		if (sessionFactory == null) {
			synchronized (SessionFactory.class) {
				buildSessionFactory();
			}
		}
		
		if (sessionFactory != null) {
			return sessionFactory.openSession();
		}
		
		return null;
	}
	
	/**
	 * 刷新session
	 * @param session
	 */
	private void flushSession(Session session) {
		// The session is flushed and then closed whatever happens; a flush error is thrown on to
		// the caller's catch. The caller's closeSession in finally then finds the session already
		// closed.
		try {
			session.flush();
			
		} catch (Throwable e) {
			throw e;
			
		} finally {
			session.close();
		}
	}
	
	/**
	 * 关闭session: an op that throws before flushSession closes its session here
	 * @param session
	 */
	private void closeSession(Session session) {
		try {
			// The isOpen guard makes this a no-op after flushSession has run. It also makes it
			// safe to call with the null session that an early return leaves.
			if (session != null && session.isOpen()) {
				session.close();
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * 回滚事务: a rollback that fails as well, on a lost connection, is only logged, so the
	 * op's own error is still handled
	 * @param trans
	 */
	private void rollbackTransaction(Transaction trans) {
		try {
			trans.rollback();
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * 数据库异常捕获
	 * @param e
	 * @param opEntity
	 */
	private void catchDBException(Exception e, int opType, Object opEntity, boolean batchOp) {
		// Every error is logged, but only entity operations, with a non-NONE type and a non-null
		// object, can change state. Known connection errors switch state directly; any other error
		// runs the keep-alive query, and a null result also switches. executeQuery reports its own
		// errors with NONE, so this check cannot recurse.
		HawkException.catchException(e, opEntity);
		
		if (opEntity == null || opType == OpType.NONE) {
			return;
		}
		
		if (e instanceof JDBCConnectionException
				|| e instanceof MySQLNonTransientConnectionException
				|| e instanceof MySQLTimeoutException
				|| executeQuery(checkAliveSql, null) == null) {
			changeExceptionState(true);
			
			// Only write ops are cached, and only when the config enables caching during an
			// exception.
			if ( (opType == OpType.INSERT || opType == OpType.DELETE || opType == OpType.UPDATE)
					&& HawkAppCfg.getInstance().isDbCacheInException()) {
				addEntityFailedOp(opType, opEntity, batchOp);
			}
		}
	}
	
	/**
	 * 添加失败的缓存操作
	 * @param opEntity
	 */
	@SuppressWarnings("unchecked")
	private void addEntityFailedOp(int opType, Object opEntity, boolean batchOp) {
		// A limit of 0 or below means no limit. For example, with a limit of 1000 and 1000 ops
		// already cached, a new op is dropped without a log line.
		int maxCacheCount = HawkAppCfg.getInstance().getDbCacheMaxCountInException();
		if (maxCacheCount > 0 && failedEntities.size() >= maxCacheCount) { 
			return;
		}
		
		// The key joins hashCode and op type; for example hash 42 with UPDATE gives "42-2". For a
		// batch the hash is the collection's own, so the same collection object failing twice is
		// cached once.
		String key = String.format("%d-%d", opEntity.hashCode(), opType);
		if (!batchOp) {
			HawkDBEntity entity = (HawkDBEntity) opEntity;
			// Setting a future land time when the state is 0 does two things. updateAsync sees an
			// update already pending and queues no other while the entity waits here. The later
			// replay through doEntityOp finds a non-zero state and really writes, instead of
			// skipping.
			if (opType == OpType.UPDATE) {
				entity.getEntityState().compareAndSet(0, HawkTime.getMillisecond() + asyncPeriod);
			}
			
			if (!failedKeySet.contains(key)) {
				failedEntities.add(new EntityFailedOp(opType, entity));
				failedKeySet.add(key);
			}
		} else {
			if (!failedKeySet.contains(key)) {
				failedEntities.add(new EntityFailedOp(opType, (Collection<? extends HawkDBEntity>) opEntity));
				failedKeySet.add(key);
			}
		}
	}
	
	/**
	 * 关闭数据库
	 */
	public void close() {
		// Clearing running ends the run loop, whose final pass lands every queued op before join
		// returns. Only then is the worker pool closed, so ops handed to it in that pass are still
		// in its queue.
		running = false;
		
		if (asyncThread != null) {
			try {
				asyncThread.join();
				asyncThread = null;
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
		
		if (threadPool != null) {
			try {
				threadPool.close(true);
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
		
		if (failedEntities.size() > 0) {
			try {
				HawkLog.errPrintln("dbmanager exit process failedop: {}", failedEntities.size());
				
				// Cached failed ops are replayed here on the closing thread after a pause. Since
				// running is now false, create, updateEntity, delete and the batch methods write
				// directly instead of caching again.
				HawkOSOperator.osSleep(3000);
				// The loop walks a copy, so ops that fail again and are added back to
				// failedEntities during replay are not visited a second time.
				Queue<EntityFailedOp> failedOps = new LinkedBlockingQueue<EntityFailedOp>(failedEntities);
				for (EntityFailedOp failedOp : failedOps) {
					processEntityFailedOp(failedOp);
				}
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
		
		// The factory is closed last, after every landing and replay that needs sessions.
		if (sessionFactory != null) {
			sessionFactory.close();
			sessionFactory = null;
		}
		HawkLog.logPrintln("close dbmanager");
	}
	
	/**
	 * 创建
	 * @param entity
	 * @return
	 */
	public boolean create(HawkDBEntity entity) {
		// An entity already marked invalid is refused and counted as an error, before any hook or
		// timestamp runs.
		if (entity.isInvalid()) {
			errorCount.incrementAndGet();
			HawkLog.warnPrintln("dbmanager.create unnecessary, entity: {}", entity);
			return false;
		}
		
		// 操作时间检查
		long currTime = HawkTime.getMillisecond();
		Session session = null;
		try {
			// uuid 自动填充
			if (HawkAppCfg.getInstance().isDbAutoPrimaryKey() && HawkOSOperator.isEmptyString(entity.getPrimaryKey())) {
				entity.setPrimaryKey(HawkUUIDGenerator.genUUID());
			}
			
			try {
				// A failing beforeWrite hook is logged and the insert continues.
				entity.beforeWrite();
			} catch (Exception e) {
				HawkException.catchException(e);
			}
			
			// 填充创建时间字段和更新时间
			if (entity.getCreateTime() <= 0) {
				entity.setCreateTime(currTime);
			}
			
			if (entity.getUpdateTime() <= 0) {
				entity.setUpdateTime(currTime);
			}
			
			// A checker veto, a non-persistable entity or a false beforeCreate all return true
			// without writing. Callers see success and errorCount stays unchanged.
			if (dbChecker != null) {
				dbChecker.onOperation(entity, OpType.INSERT);
				if (!dbChecker.checkCreate(entity)) {
					return true;
				}
			}
			
			if (!entity.isPersistable()) {
				return true;
			}
			
			if (!entity.beforeCreate()) {
				return true;
			}
			
			// The insert goes to the database unless all three hold: running, in the exception
			// state, and caching enabled. In that case it is cached for replay instead. During
			// close, running is false, so the write is always tried.
			if (!running || !isDbInException() || !HawkAppCfg.getInstance().isDbCacheInException()) {
				session = getSession();				
				session.save(entity);
								
				flushSession(session);
				
				incDbOpTimes(OpType.INSERT, entity.getClass());
				HawkLog.debugPrintln("dbmanager.create success, entity: {}", entity);
			} else {
				addEntityFailedOp(OpType.INSERT, entity, false);
			}			
			return true;
		} catch (Exception e) {
			// Only an exception reaches the failure tail below; every return inside the try skips
			// it, though the finally block still runs.
			catchDBException(e, OpType.INSERT, entity, false);
		} finally {
			closeSession(session);
			// The timed span starts before the hooks and the checker, so slow hooks count too.
			// Anything over dbOpTimeout, which is 100 ms by default, goes to the profiler and the
			// monitor log.
			long costTimeMs = HawkTime.getMillisecond() - currTime;
			if(costTimeMs > dbOpTimeout){
				HawkProfilerAnalyzer.getInstance().addDbOperTimeoutInfo(entity.getClass().getSimpleName() + "-create", costTimeMs);
				HawkLog.logMonitor("dbmanager operation timeout, entity: {}, operation: {}, costtime: {}", entity.getClass().getSimpleName(), "create", costTimeMs);
			}
		}
		
		errorCount.incrementAndGet();
		HawkLog.errPrintln("dbmanager.create failed, entity: {}", entity);
		return false;
	}

	/**
	 * 删除
	 * @param entity
	 * @return
	 */
	protected boolean delete(HawkDBEntity entity) {
		// A non-deletable entity throws rather than returning false, so the caller must handle the
		// exception.
		if (!entity.isDeletable()) {
			throw new RuntimeException(String.format("entity cannot been delete, entity: %s", entity.getClass().getSimpleName()));
		}
		
		long createTime = entity.getCreateTime();
		long updateTime = entity.getUpdateTime();
		// Only an entity that may have a row gets a database delete. It must not carry DISCARD and
		// must have a create or update time. Any other entity is only marked invalid.
		if (!entity.hasFlag(EntityFlag.DISCARD) && (createTime > 0 || updateTime >0)) {
			// 操作时间检查
			long currTime = HawkTime.getMillisecond();
			Session session = null;
			try {
				// The entity is marked invalid before any check, so it stays invalid even when the
				// checker or a hook cancels the database delete.
				entity.setInvalid(true);
				if (dbChecker != null && !dbChecker.checkDelete(entity)) {
					return true;
				}
				
				if (!entity.isPersistable()) {
					return true;
				}
				
				if (!entity.beforeDelete()) {
					return true;
				}
				
				if (!running || !isDbInException() || !HawkAppCfg.getInstance().isDbCacheInException()) {
					session = getSession();				
					
					// The create time is re-read and swapped to -1 before deleting, so of two
					// racing deletes only one issues session.delete. An entity with only an update
					// time passes the outer test but gets no delete here.
					createTime = entity.getCreateTime();
					if (createTime > 0 && entity.casCreateTime(createTime, -1)) {
						session.delete(entity);
					}
					
					flushSession(session);
				
					HawkLog.debugPrintln("dbmanager.delete success, entity: {}", entity);
					incDbOpTimes(OpType.DELETE, entity.getClass());
				} else {
					addEntityFailedOp(OpType.DELETE, entity, false);
				}
				
				return true;
			} catch (Exception e) {
				catchDBException(e, OpType.DELETE, entity, false);
			} finally {
				closeSession(session);
				long costTimeMs = HawkTime.getMillisecond() - currTime;
				if(costTimeMs > dbOpTimeout){
					HawkProfilerAnalyzer.getInstance().addDbOperTimeoutInfo(entity.getClass().getSimpleName() + "-delete", costTimeMs);
					HawkLog.logMonitor("dbmanager operation timeout, entity: {}, operation: {}, costtime: {}", entity.getClass().getSimpleName(), "delete", costTimeMs);
				}
			}
			
			errorCount.incrementAndGet();
			HawkLog.errPrintln("dbmanager.delete failed, entity: {}", entity);
			return false;
		}
		
		// An entity never written, or flagged DISCARD, is only marked invalid, and the call counts
		// as success.
		entity.setInvalid(true);
		HawkLog.warnPrintln("dbmanager.delete unnecessary, entity: {}", entity);
		return true;
	}
	
	/**
	 * 更新操作
	 * @param entity
	 * @return
	 */
	protected boolean updateEntity(HawkDBEntity entity) {
		// Updating an invalid entity is an error and writes nothing.
		if (entity.isInvalid()) {
			errorCount.incrementAndGet();
			HawkLog.errPrintln("dbmanager.updateEntity failed, entity: {}", entity);
			return false;
		}
		
		long currTime = HawkTime.getMillisecond();
		Session session = null;
		try {
			// 进行beforeWrite前添加更新标志
			entity.addFlag(EntityFlag.BEFORE_WRITE);
			try {
				entity.beforeWrite();
			} catch (Exception e) {
				HawkException.catchException(e);
			}
			entity.delFlag(EntityFlag.BEFORE_WRITE);

			// 更新时间在beforeWrite后处理
			entity.setUpdateTime(currTime);
			
			// This local value hides the field. It reads the checker through the singleton, which
			// is this same object.
			HawkDBChecker dbChecker = HawkDBManager.getInstance().getDBChecker();
			if (dbChecker != null && !dbChecker.checkUpdate(entity)) {
				return true;
			}
			
			if (!entity.isPersistable()) {
				return true;
			}
			
			// The same three-way test as in create decides between a direct update and caching a
			// failed UPDATE.
			if (!running || !isDbInException() || !HawkAppCfg.getInstance().isDbCacheInException()) {
				session = getSession();		
				session.update(entity);
				
				flushSession(session);
				
				incDbOpTimes(OpType.UPDATE, entity.getClass());
			} else {
				addEntityFailedOp(OpType.UPDATE, entity, false);
			}
			
			return true;
		} catch (Exception e) {
			catchDBException(e, OpType.UPDATE, entity, false);
		} finally {
			closeSession(session);
			long costTimeMs = HawkTime.getMillisecond() - currTime;
			if(costTimeMs > dbOpTimeout){
				HawkProfilerAnalyzer.getInstance().addDbOperTimeoutInfo(entity.getClass().getSimpleName() + "-update", costTimeMs);
				HawkLog.logMonitor("dbmanager operation timeout, entity: {}, operation: {}, costtime: {}", entity.getClass().getSimpleName(), "update", costTimeMs);
			}
		}
		
		errorCount.incrementAndGet();
		HawkLog.errPrintln("dbmanager.updateEntity failed, entity: {}", entity);
		return false;
	}
	
	/**
	 * 创建操作
	 * 
	 * @param entities
	 * @return
	 */
	protected boolean createAll(Collection<? extends HawkDBEntity> entities) {
		// A null or empty collection returns false; deleteAll returns true for an empty one.
		if (entities == null || entities.size() == 0) {
			return false;
		}
		
		// The name of the first valid entity is used only in slow-call reports. If every entity is
		// invalid it stays empty.
		String entityName = "";
		// 操作时间检查
		long currTime = HawkTime.getMillisecond();
		
		for (HawkDBEntity entity : entities) {
			if (entity.isInvalid()) {
				continue;
			}
			
			if (HawkOSOperator.isEmptyString(entityName)) {
				entityName = entity.getClass().getSimpleName();
			}
			
			// uuid 自动填充
			if ((HawkAppCfg.getInstance().isDbAutoPrimaryKey())
					&& HawkOSOperator.isEmptyString(entity.getPrimaryKey())) {
				entity.setPrimaryKey(HawkUUIDGenerator.genUUID());
			}
			
			entity.addFlag(EntityFlag.BEFORE_WRITE);
			try {
				entity.beforeWrite();
			} catch (Exception e) {
				HawkException.catchException(e);
			}
			entity.delFlag(EntityFlag.BEFORE_WRITE);
			
			if (entity.getCreateTime() <= 0) {
				entity.setCreateTime(currTime);
			}
			if (entity.getUpdateTime() <= 0) {
				entity.setUpdateTime(currTime);
			}
		}
		
		// The whole collection is cached as one failed op and replayed later through createAll
		// again, which skips entities marked invalid by then.
		if (running && isDbInException() && HawkAppCfg.getInstance().isDbCacheInException()) {
			addEntityFailedOp(OpType.INSERT, entities, true);
			return true;
		}
		
		Session session = getSession();
		// All saves share one transaction. If any save or the commit throws, the rollback discards
		// the whole batch, and catchDBException may cache it as one unit.
		Transaction trans = session.beginTransaction();
		try {
			for (HawkDBEntity entity : entities) {
				if (entity.isInvalid()) {
					continue;
				}
				
				if (dbChecker != null && !dbChecker.checkCreate(entity)) {
					continue;
				}
				
				if (!entity.beforeCreate()) {
					continue;
				}
				
				session.save(entity);
				HawkLog.debugPrintln("dbmanager.createAll success, entity: {}", entity);
			}
			trans.commit();
			
			flushSession(session);
			
			// The batch counts as one insert with no class, so per-class counters do not move.
			incDbOpTimes(OpType.INSERT, null);
			return true;
		} catch (Exception e) {
			// A rollback that fails as well is only logged, so the original error still reaches
			// catchDBException.
			rollbackTransaction(trans);
			
			catchDBException(e, OpType.INSERT, entities, true);
		} finally {
			closeSession(session);
			long costTimeMs = HawkTime.getMillisecond() - currTime;
			if(costTimeMs > dbOpTimeout){
				HawkProfilerAnalyzer.getInstance().addDbOperTimeoutInfo(entityName + "-createAll", costTimeMs);
				HawkLog.logMonitor("dbmanager operation timeout, entityCount: {}, entity: {}, operation: {}, costtime: {}", entities.size(),  entityName, "createAll", costTimeMs);
			}
		}
		return false;
	}

	/**
	 * 删除操作
	 * 
	 * @param entities
	 * @return
	 */
	protected boolean deleteAll(Collection<? extends HawkDBEntity> entities) {
		// 没有元素，不需要删除
		if (entities.size() <= 0) {
			// No element means nothing to delete, which counts as success.
			return true;
		}

		String entityName = "";		
		// 操作时间检查
		long currTime = HawkTime.getMillisecond();

		// If a non-deletable entity throws partway through, the entities before it in the
		// iteration are already marked invalid.
		for (HawkDBEntity entity : entities) {
			if (!entity.isDeletable()) {
				throw new RuntimeException(String.format("entity cannot been delete, entity: %s", entity.getClass().getSimpleName()));
			}
			
			if (HawkOSOperator.isEmptyString(entityName)) {
				entityName = entity.getClass().getSimpleName();
			}
			
			entity.setInvalid(true);			
		}
		
		if (running && isDbInException() && HawkAppCfg.getInstance().isDbCacheInException()) {
			addEntityFailedOp(OpType.DELETE, entities, true);
			return true;
		}
		
		Session session = getSession();
		Transaction trans = session.beginTransaction();
		try {
			// 如果为0，表示已被删除
			for (HawkDBEntity entity : entities) {
				long createTime = entity.getCreateTime();
				// The create time is swapped to 0 before the checker and beforeDelete run, so an
				// entity they reject still ends with create time 0. A later delete() of it issues
				// no database delete, and a replay of the same batch skips it.
				if (createTime > 0 && entity.casCreateTime(createTime, 0) &&
						(dbChecker == null || dbChecker.checkDelete(entity)) &&
						entity.beforeDelete()) {
					session.delete(entity);
					HawkLog.debugPrintln("dbmanager.deleteAll success, entity: {}", entity);
				}				
			}
			trans.commit();
			
			flushSession(session);
			
			incDbOpTimes(OpType.DELETE, null);
			return true;
		} catch (Exception e) {
			rollbackTransaction(trans);
			
			catchDBException(e, OpType.DELETE, entities, true);
		} finally {
			closeSession(session);
			long costTimeMs = HawkTime.getMillisecond() - currTime;
			if(costTimeMs > dbOpTimeout){
				HawkProfilerAnalyzer.getInstance().addDbOperTimeoutInfo(entityName + "-deleteAll", costTimeMs);
				HawkLog.logMonitor("dbmanager operation timeout, entityCount: {}, entity: {}, operation: {}, costtime: {}", entities.size(), entityName, "deleteAll", costTimeMs);
			}
		}
		
		return false;
	}

	/**
	 * 查询操作
	 * 
	 * @param hql
	 * @param values
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T extends HawkDBEntity> List<T> query(String hql, Object... values) {
		// Parameters are bound by position from 0. For example, query("from A where x = ? and y =
		// ?", 1, 2) binds 1 and 2. A null values array binds nothing.
		long currTime = HawkTime.getMillisecond();
		Session session = getSession();
		try {
			Query query = session.createQuery(hql);
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					query.setParameter(i, values[i]);
				}
			}

			List<T> entityList = query.list();
			
			// The session is flushed and closed before afterRead runs, so the hooks work on
			// detached entities.
			flushSession(session);
			
			incDbOpTimes(OpType.SELECT, null);
			for (T entity : entityList) {
				try {
					entity.afterRead();
				} catch (Exception e) {
					HawkException.catchException(e);
				}
			}

			return entityList;
		} catch (Exception e) {
			// Queries pass NONE, so a failed query never changes the exception state and is never
			// cached. null means failure; an empty list means no rows.
			catchDBException(e, OpType.NONE, hql, false);
			
		} finally {
			closeSession(session);
			long costTimeMs = HawkTime.getMillisecond() - currTime;
			if(costTimeMs > dbOpTimeout){
				// The entity name is parsed out of the HQL only for slow calls.
				String entityName = getEntityFromSql(hql);
				HawkProfilerAnalyzer.getInstance().addDbOperTimeoutInfo(entityName + "-query", costTimeMs);
				HawkLog.logMonitor("dbmanager operation timeout, entity: {}, operation: {}, costtime: {}", entityName, "query", costTimeMs);
			}
		}
		
		errorCount.incrementAndGet();
		HawkLog.errPrintln("dbmanager.fetch failed, hql: {}", hql);
		return null;
	}

	/**
	 * 查询操作
	 * 
	 * @param sql
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> executeQuery(String sql, Class<?> clzz) {
		// With clzz null, rows come back in Hibernate's raw form; with a class, as mapped
		// entities. For the keep-alive "SELECT 1", any non-null list means the database answered,
		// which catchDBException and dbRiskCheck rely on.
		long currTime = HawkTime.getMillisecond();
		Session session = getSession();
		try {
			SQLQuery query = session.createSQLQuery(sql);
			if (clzz != null) {
				query.addEntity(clzz);
			}

			List<T> entityList = query.list();
			
			flushSession(session);
			
			// A null clzz counts only the global SELECT total.
			incDbOpTimes(OpType.SELECT, clzz);
			for (T entity : entityList) {
				try {
					if (entity instanceof HawkDBEntity) {
						((HawkDBEntity)entity).afterRead();
					}
				} catch (Exception e) {
					HawkException.catchException(e);
				}
			}
			return entityList;
		} catch (Exception e) {
			catchDBException(e, OpType.NONE, sql, false);
			
		} finally {
			closeSession(session);
			long costTimeMs = HawkTime.getMillisecond() - currTime;
			if(costTimeMs > dbOpTimeout){
				if (clzz != null) {
					HawkProfilerAnalyzer.getInstance().addDbOperTimeoutInfo(clzz.getSimpleName() + "-executeQuery", costTimeMs);
					HawkLog.logMonitor("dbmanager operation timeout, sql: {}, entity: {}, operation: {}, costtime: {}", sql, clzz.getSimpleName(), "executeQuery", costTimeMs);
				} else {
					// Without a class, the raw SQL itself is the profiler key.
					HawkProfilerAnalyzer.getInstance().addDbOperTimeoutInfo(sql, costTimeMs);
					HawkLog.logMonitor("dbmanager operation timeout, sql: {}, operation: {}, costtime: {}", sql, "executeQuery", costTimeMs);
				}
			}
		}
		
		errorCount.incrementAndGet();
		if (clzz != null) {
			HawkLog.errPrintln("dbmanager.executeQuery failed, sql: {}, clzz： {}", sql, clzz.getSimpleName());
		} else {
			HawkLog.errPrintln("dbmanager.executeQuery failed, sql: {}", sql);
		}
		return null;
	}

	/**
	 * 执行Update操作
	 * 
	 * @param sql
	 * @param values
	 * @return
	 */
	public int executeUpdate(String sql, Object... values) {
		long currTime = HawkTime.getMillisecond();
		Session session = getSession();
		try {
			SQLQuery query = session.createSQLQuery(sql);

			for (int i = 0; values != null && i < values.length; i++) {
				query.setParameter(i, values[i]);
			}

			// The affected row count is returned. Failure also returns 0, so only errorCount and
			// the log separate it from a statement that matched no rows.
			int effectCount = query.executeUpdate();
			
			flushSession(session);
			
			incDbOpTimes(OpType.UPDATE, null);			
			return effectCount;
		} catch (Exception e) {
			catchDBException(e, OpType.NONE, sql, false);
			
		} finally {
			closeSession(session);
			long costTimeMs = HawkTime.getMillisecond() - currTime;
			if(costTimeMs > dbOpTimeout){
				String entityName = getEntityFromSql(sql);
				HawkProfilerAnalyzer.getInstance().addDbOperTimeoutInfo(entityName + "-executeUpdate", costTimeMs);
				HawkLog.logMonitor("dbmanager operation timeout, entity: {}, operation: {}, costtime: {}", entityName, "executeUpdate", costTimeMs);
			}
		}
		
		errorCount.incrementAndGet();
		HawkLog.errPrintln("dbmanager.executeUpdate failed, sql: {}", sql);
		return 0;
	}
	
	/**
	 * 执行插入操作
	 * 
	 * @param sql
	 * @return
	 */
	public List<Long> executeInsert(final String sql) {
		// Raw SQL is run on the session's JDBC connection and the generated keys are collected.
		// For example, a three-row insert into an auto-increment table yields three ids in row
		// order. Failure returns an empty list.
		long currTime = HawkTime.getMillisecond();
		Session session = getSession();
		try {
			final List<Long> primaryKeyList = new LinkedList<Long>();
			Work work = new Work() {
			    @Override
			    public void execute(Connection connection) throws SQLException {
			        PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
					
			        try {
			        	statement.executeUpdate();
			        	ResultSet rs = statement.getGeneratedKeys();
				        while (rs.next()) {
				            // Only the first column of each key row is read, and only when the row
				            // has a column.
				            if (rs.getMetaData().getColumnCount() > 0) {
				                long id = rs.getLong(1);
				                primaryKeyList.add(id);
				            }
				        }
			        } finally {
			        	// The statement is closed even when executeUpdate throws. Under JDBC this
			        	// also closes its generated-keys result set.
			        	if (statement != null) {
			        		statement.close();
			        	}
			        }
			    }
			};
			session.doWork(work);
			
			flushSession(session);
			
			incDbOpTimes(OpType.INSERT, null);			
			return primaryKeyList;
		} catch (Exception e) {
			catchDBException(e, OpType.NONE, sql, false);
			
		} finally {
			closeSession(session);
			long costTimeMs = HawkTime.getMillisecond() - currTime;
			if(costTimeMs > dbOpTimeout){
				String entityName = getEntityFromSql(sql);
				HawkProfilerAnalyzer.getInstance().addDbOperTimeoutInfo(entityName + "-executeInsert", costTimeMs);
				HawkLog.logMonitor("dbmanager operation timeout, entity: {}, operation: {}, costtime: {}", entityName, "executeInsert", costTimeMs);
			}
		}
		
		errorCount.incrementAndGet();
		HawkLog.errPrintln("dbmanager.executeInsert failed, sql: {}", sql);
		return Collections.emptyList();
	}

	/**
	 * 执行批量更新操作
	 * 
	 * @param sqls
	 * @return
	 */
	public boolean executeBatch(List<String> sqls) {
		// All statements run in one transaction, so one failure rolls back every earlier statement
		// in the list. NONE is passed on failure, so a batch is never cached.
		long currTime = HawkTime.getMillisecond();
		Session session = getSession();
		Transaction trans = session.beginTransaction();
		try {
			for (String sql : sqls) {
				SQLQuery query = session.createSQLQuery(sql);
				query.executeUpdate();
			}

			trans.commit();
			
			flushSession(session);
			
			incDbOpTimes(OpType.UPDATE, null);
			return true;
		} catch (Exception e) {
			rollbackTransaction(trans);
			
			catchDBException(e, OpType.NONE, sqls, true);
		
		} finally {
			closeSession(session);
			long costTimeMs = HawkTime.getMillisecond() - currTime;
			if(costTimeMs > dbOpTimeout){
				String entityName = getEntityFromSql(sqls.get(0));
				HawkProfilerAnalyzer.getInstance().addDbOperTimeoutInfo(entityName + "-executeBatch", costTimeMs);
				HawkLog.logMonitor("dbmanager operation timeout, entity: {}, operation: {}, costtime: {}", entityName, "executeBatch", costTimeMs);
			}
		}
		
		errorCount.incrementAndGet();
		HawkLog.errPrintln("dbmanager.executeBatch failed, sqls: {}", JSON.toJSONString(sqls));
		return false;
	}
	
	/**
	 * 从sql中提取entity
	 * @param sql
	 * @return
	 */
	private String getEntityFromSql(String sql) {
        // The text is split on single spaces and the token after the first "from" or "FROM" is
        // returned. For example, "select * from player where id=1" gives "player". Mixed case such
        // as "From" is not matched, and the whole SQL is returned when nothing follows a match.
        String[]  sqlItems  =  sql.split(" ");
        int index = 0;
        while (index < sqlItems.length) {
			String sqlstr = sqlItems[index++];
			if (!sqlstr.equals("from") && !sqlstr.equals("FROM")) {
				continue;
			}
			
			while (index < sqlItems.length) {
				if (!" ".equals(sqlItems[index++])) {
					return sqlItems[index-1];
				}				
			}			
		}
        return sql;
	}
	
	// === 以下是异步操作接口 ===
	/**
	 * 是否使用操作对象临时池
	 * 
	 * @param usePool
	 * @return
	 */
	public boolean useEntityOpPool(boolean usePool, int maxIdleCount) {
		// Calling this again with true keeps the existing pool and ignores the new maxIdleCount.
		// Calling it with false drops the pool, so later ops are newly allocated, and ops borrowed
		// earlier are not returned anywhere.
		if (usePool) {
			if (this.entityOpPool == null) {
				this.entityOpPool = new EntityOpPool(maxIdleCount);
			}
		} else {
			this.entityOpPool = null;
		}

		return true;
	}

	/**
	 * 构建操作体
	 * 
	 * @param opType
	 * @param entity
	 * @return
	 */
	private EntityOp buildEntityOp(int opType, HawkDBEntity entity) {
		EntityOp entityOp = null;

		try {
			if (this.entityOpPool != null) {
				// A failed borrow is logged and falls back to a new op object.
				entityOp = this.entityOpPool.borrowObject();
			}

		} catch (Exception e) {
			HawkException.catchException(e);
		}

		if (entityOp == null) {
			entityOp = new EntityOp();
		}

		entityOp.setOpType(opType);
		entityOp.setEntity(entity);
		entityOp.setBuildTime(HawkTime.getMillisecond());
		return entityOp;
	}

	/**
	 * 释放操作体
	 * 
	 * @param entityOp
	 */
	private void releaseEntityOp(EntityOp entityOp) {
		try {
			// The op is cleared before being returned to the pool. Without a pool, the cleared op
			// is simply left for garbage collection.
			entityOp.clear();

			if (this.entityOpPool != null) {
				this.entityOpPool.returnObject(entityOp);
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}

	/**
	 * 添加操作到执行列表
	 * 
	 * @param opType
	 * @param opTime
	 * @param entity
	 * @return
	 */
	private boolean addAsyncEntityOp(int opType, long opTime, HawkDBEntity entity) {
		EntityOp entityOp = buildEntityOp(opType, entity);

		int actionTimes = 0;
		do {
			actionTimes++;
			// With opTime 5000 and a counter of 10001, the index is 1 and the key is 50000001.
			// executeAsyncOp recovers 5000 by dividing by MAX_ASYNC_INDEX. Ops in the same
			// millisecond sort by index, and a taken key moves on to the next index, for at most
			// MAX_ASYNC_INDEX tries.
			long index = asyncIndex.incrementAndGet() % MAX_ASYNC_INDEX;
			long asyncTime = opTime * MAX_ASYNC_INDEX + index;

			EntityOp existOp = asyncMap.putIfAbsent(asyncTime, entityOp);
			if (existOp == null) {
				actionTimes = 0;
				break;
			}
		} while (actionTimes < MAX_ASYNC_INDEX);

		if (actionTimes > 0) {
			HawkLog.errPrintln("dbmanager.addAsyncEntityOp failed, opType: {}, opTime: {}, entity: {}", opType, opTime, entity);
			return false;
		}

		return true;
	}

	/**
	 * 新增实体对象
	 * 
	 * @param entity
	 * @return
	 */
	protected boolean createAsync(HawkDBEntity entity) {
		// An invalid entity is refused as an error. Setting the create time at queue time makes
		// delete() treat the entity as written even before its insert lands.
		if (entity.isInvalid()) {
			errorCount.incrementAndGet();
			HawkLog.warnPrintln("dbmanager.createAsync unnecessary, entity: {}", entity);
			return false;
		}
		
		long currTime = HawkTime.getMillisecond();
		if (entity.getCreateTime() <= 0) {
			entity.setCreateTime(currTime);
		}

		// Without a worker pool, the insert runs synchronously in the caller.
		if (this.threadPool == null) {
			create(entity);
			
		} else {
			addAsyncEntityOp(OpType.INSERT, currTime, entity);
			asyncCount.incrementAndGet();
			HawkLog.debugPrintln("dbmanager.createAsync, entity: {}", entity);
		}

		return true;
	}

	/**
	 * 删除实体对象
	 * 
	 * @param entity
	 * @return
	 */
	protected boolean deleteAsync(HawkDBEntity entity) {
		// The caller must mark the entity invalid before queuing its delete; a still-valid entity
		// is refused and counted as an error.
		if (!entity.isInvalid()) {
			errorCount.incrementAndGet();
			HawkLog.warnPrintln("dbmanager.deleteAsync unnecessary, entity: {}", entity);
			return false;
		}
		
		if (!entity.isDeletable()) {
			throw new RuntimeException(String.format("entity cannot been delete, entity: %s", entity.getClass().getSimpleName()));
		}
		
		if (this.threadPool == null) {
			delete(entity);
			
		} else {
			addAsyncEntityOp(OpType.DELETE, HawkTime.getMillisecond(), entity);
			asyncCount.incrementAndGet();
			HawkLog.debugPrintln("dbmanager.deleteAsync, entity: {}", entity);
		}

		return true;
	}

	/**
	 * 更新实体对象
	 * 
	 * @param entity
	 * @return
	 */
	protected boolean updateAsync(HawkDBEntity entity) {
		// The default delay is the manager's asyncPeriod.
		return updateAsync(entity, asyncPeriod);
	}
	
	/**
	 * 更新实体对象
	 * 
	 * @param entity
	 * @return
	 */
	protected boolean updateAsync(HawkDBEntity entity, int period) {
		if (entity.isInvalid()) {
			errorCount.incrementAndGet();
			HawkLog.warnPrintln("dbmanager.updateAsync unnecessary, entity: {}", entity);
			return false;
		}
			
		// The land time is now plus the period plus a random offset of up to half a period. For
		// example, with a period of 60000 ms the op lands between 60 and about 90 seconds later,
		// which spreads writes out.
		long curTime = HawkTime.getMillisecond();
		long landTime = curTime + period;
		try {
			// 随机延迟最多1/2周期
			int offset = period / 2;
			if (offset > 0) {
				landTime += HawkRand.randInt(offset);
			}
		} catch (Exception e) {
			HawkException.catchException(e, entity);
		}
	
		AtomicLong entityState = entity.getEntityState();
		// A state of 0 means no update is pending. The first caller claims it with the land time
		// and queues one op. Later updates before landing queue nothing, and the single write
		// carries the latest field values.
		if (entityState.compareAndSet(0, landTime)) {
			addAsyncEntityOp(OpType.UPDATE, landTime, entity);
			asyncCount.incrementAndGet();
			
		} else {
			// The state holds a pending land time. The call returns at once unless that update
			// looks stuck: the database is healthy and the time is at least two asyncPeriods past
			// the pending land time. For example, with a period of 60000 and land time T, the
			// check starts at T+120000.
			long willLandTime = entityState.get();
			if (isDbInException()
					|| willLandTime <= 0 
					|| curTime - willLandTime < asyncPeriod * 2) {
				return true;
			}
			
			Entry<Long, EntityOp> entry = asyncMap.firstEntry();
			// If the queue is empty or its head is already later than this entity's land time, its
			// queued op has been consumed or lost without clearing the state. The state is reset
			// and the entity is written synchronously once, so later updates can queue again.
			if (entry != null && entry.getKey() / MAX_ASYNC_INDEX <= willLandTime) {
				// A head key at or before willLandTime means ops that old are still waiting, so
				// this entity's op may still be queued.
				return true;
			}
			
			HawkLog.errPrintln("dbmanager.updateAsync timeout, state: {}, entity: {}, asyncHead: {}", willLandTime, entity, entry.getKey() / MAX_ASYNC_INDEX);
			// The state is cleared before the synchronous write, so any update that arrives
			// afterwards can queue normally again.
			entityState.getAndSet(0);
			// 进行一次同步落地
			updateEntity(entity);
		}
		return true;
	}

	/**
	 * 操作执行
	 * 
	 * @param entityOp
	 */
	public void processEntityOp(EntityOp entityOp) {
		// The op is always released, even after an error, so it must not be used once this
		// returns.
		try {
			doEntityOp(entityOp.getOpType(), entityOp.getEntity());
		} catch (Exception e) {
			HawkException.catchException(e);
		} finally {
			releaseEntityOp(entityOp);
		}
	}

	/**
	 * 失败操作执行
	 * 
	 * @param failedOp
	 */
	public void processEntityFailedOp(EntityFailedOp failedOp) {
		// Cached batches are replayed through createAll or deleteAll; a batch of any other type is
		// dropped. A single op goes through doEntityOp, like a queued async op.
		try {
			if (failedOp.getEntities() != null) {
				if (failedOp.getOpType() == OpType.INSERT) {
					createAll(failedOp.getEntities());
					
				} else if (failedOp.getOpType() == OpType.DELETE) {
					deleteAll(failedOp.getEntities());
				}
				
				return;
			}
			
			doEntityOp(failedOp.getOpType(), failedOp.getEntity());
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * The lock on the entity's state object keeps two ops for the same entity from running at once
	 * on different threads. Dispatch by hash already puts them on one worker, and an insert queued
	 * before a delete sorts ahead of it.
	 */
	private void doEntityOp(int opType, HawkDBEntity entity) {
		if (opType == OpType.NONE || entity == null) {
			return;
		}
		
		synchronized (entity.getEntityState()) {
			if (opType == OpType.INSERT) {
				if (entity.isInvalid()) {
					// DISCARD marks an entity that was invalidated before its insert landed.
					// delete() then skips the database row, because none was ever written.
					entity.addFlag(EntityFlag.DISCARD);
					HawkLog.warnPrintln("dbmanager.processEntityOp create unnecessary, entity: {}", entity);
					return;
				}
				
				create(entity);
			} else if (opType == OpType.DELETE) {
				delete(entity);
			} else if (opType == OpType.UPDATE) {
				if (entity.isInvalid()) {
					HawkLog.warnPrintln("dbmanager.processEntityOp update unnecessary, entity: {}", entity);
					return;
				}
				
				// The pending land time is cleared before writing, so an updateAsync during the
				// write queues a fresh op. A state already at 0 means another path, such as the
				// stuck-update path in updateAsync, has written it already.
				long landTime = entity.getEntityState().getAndSet(0);
				if (landTime <= 0) {
					HawkLog.warnPrintln("dbmanager.processEntityOp update processed, entity: {}", entity);
					return;
				}

				updateEntity(entity);
			}
		}
	}
	
	/**
	 * 处理异常操作缓存
	 */
	private void processFailedEntities() {
		// While running, replay waits for a healthy database, a non-empty queue and caching
		// enabled. After running is cleared, it proceeds regardless so shutdown can drain the
		// queue.
		if (running 
				&& (isDbInException()
						|| failedEntities.isEmpty()
						|| !HawkAppCfg.getInstance().isDbCacheInException())) {
			return;
		}

		// The ops are taken out of the queue, and then their keys out of the key set, before they
		// are replayed, so a replay that fails again is cached anew through catchDBException and
		// replayed on the next recovery.
		List<EntityFailedOp> failedOps = new LinkedList<EntityFailedOp>();
		for (EntityFailedOp failedOp = failedEntities.poll(); failedOp != null; failedOp = failedEntities.poll()) {
			failedOps.add(failedOp);
		}
		failedKeySet.clear();
		for (EntityFailedOp failedOp : failedOps) {
			// Without a pool (dbThreads of 1) the manager thread replays them itself.
			if (threadPool == null) {
				processEntityFailedOp(failedOp);
				continue;
			}
			
			int threadIdx = 0;
			if (failedOp.getEntity() != null) {
				// The same hash-to-thread rule as executeAsyncOp applies, so an entity's replay
				// and its queued ops share one worker. For example, hash -7 with 4 threads gives
				// abs(-3), which is thread 3. Batches always go to thread 0.
				threadIdx = Math.abs(failedOp.getEntity().hashCode() % threadPool.getThreadNum());
			}
			
			threadPool.addTask(new EntityFailedOpTask(failedOp), threadIdx, false);
		}
		
		HawkLog.logPrintln("dbmanager.processFailedEntities, count: {}", failedOps.size());
	}
	
	/**
	 * 执行异步操作
	 * 
	 * @return
	 */
	private int executeAsyncOp() {
		// An empty queue also clears a pending landImmediately request.
		if (asyncMap.isEmpty()) {
			this.landImmediately = false;
			return 0;
		}
		
		long curTime = HawkTime.getMillisecond();
		int opCount = 0;
		Entry<Long, EntityOp> entry = asyncMap.firstEntry();
		while (entry != null) {
			// Keys are sorted, so the first op not yet due ends the pass, unless landImmediately
			// is set.
			long asyncTime = entry.getKey() / MAX_ASYNC_INDEX;
			if (!landImmediately && curTime < asyncTime) {
				break;
			}

			// The head is removed before dispatch. An invalid op is skipped without being
			// dispatched, and asyncCount is not lowered for it.
			EntityOp entityOp = asyncMap.pollFirstEntry().getValue();
			if (!entityOp.isValid()) {
				HawkLog.errPrintln("dbmanager.executeAsyncOp failed, opType: {}", entityOp.getOpType());
				entry = asyncMap.firstEntry();
				continue;
			}
			
			if (this.threadPool == null) {
				processEntityOp(entityOp);
			} else {
				int threadIdx = Math.abs(entityOp.getEntity().hashCode() % threadPool.getThreadNum());
				threadPool.addTask(new EntityOpTask(entityOp), threadIdx, false);
			}
			
			asyncCount.decrementAndGet();
			opCount++;
			entry = asyncMap.firstEntry();
		}
		
		// 操作处理日志
		if (opCount > 0 || landImmediately) {
			HawkLog.debugPrintln("dbmanager.executeAsyncOp, asyncCount: {}, opCount: {}, landImmediately: {}", asyncCount.get(), opCount, landImmediately);
		}
		
		this.landImmediately = false;
		return opCount;
	}
	
	/**
	 * 处理异常状态
	 */
	private void changeExceptionState(boolean exception) {
		// Only real transitions change the flag and write a log line; repeated calls in the same
		// direction do nothing.
		if (exception) {
			if (!dbInException) {
				dbInException = true;
				HawkLog.logPrintln("dbmanager state change to exception");
			}
		} else {
			if (dbInException) {
				dbInException = false;
				HawkLog.logPrintln("dbmanager state recover from exception");
			}
		}
	}
	
	/**
	 * 数据库风险检查
	 */
	private boolean dbRiskCheck() {
		try {
			// 按配置周期检查
			long riskCheckPeriod = HawkAppCfg.getInstance().getDbRiskCheckPeriod();
			long curTime = HawkApp.getInstance().getCurrentTime();
			// The check runs at most once per configured period, measured with the app clock; a
			// period of 0 or less turns it off. For example, with a period of 30000 and the last
			// check at 100000, the next one runs at 130000 or later.
			if (riskCheckPeriod <= 0 || curTime < riskCheckTime + riskCheckPeriod) {
				return true;
			}
			riskCheckTime = curTime;
			
			// The check time is moved forward even when checking is disabled, so turning it back
			// on waits a full period.
			if (!isRiskCheckEnable()) {
				return true;
			}
			
			// 数据库保活检查
			if (!HawkOSOperator.isEmptyString(checkAliveSql)) {
				// This is the only place that clears the exception state. Recovery needs one
				// successful keep-alive query, so with an empty checkAliveSql the manager stays in
				// exception once it enters.
				if (executeQuery(checkAliveSql, null) == null) {
					changeExceptionState(true);
				} else {
					changeExceptionState(false);
				}
			}
			
			if (isDbInException()) {
				HawkLog.logPrintln("dbmanager state in exception, failedEntityCount: {}", failedEntities.size());
			}
			
			// If caching is turned off at run time, cached ops are thrown away here instead of
			// being replayed.
			if (!failedEntities.isEmpty() && !HawkAppCfg.getInstance().isDbCacheInException()) {
				failedEntities.clear();
				failedKeySet.clear();
			}
			
			HawkThreadPool taskExecutor = HawkTaskManager.getInstance().getTaskExecutor();
			if (taskExecutor == null || !taskExecutor.isRunning()) {
				return true;
			}
			
			// 异步线程池状态检查
			int opActiveSize = entityOpPool == null ? 0 : entityOpPool.getNumActive();
			int opIdleSize = entityOpPool == null ? 0 : entityOpPool.getNumIdle();
			
			HawkLog.logMonitor("dbmanager status, asyncMap: {}, asyncCount: {}, taskCount: {}, opPoolSize: {}, opActiveSize: {}, opIdleSize: {}", 
					asyncMap.size(), asyncCount.get(), threadPool == null ? 0 : threadPool.getWaitTaskCount(), opActiveSize + opIdleSize, opActiveSize, opIdleSize);
			
			// When the task executor reports no live tick within the period, every queued op is
			// landed on the next pass. The false return is not read by run.
			if (taskExecutor.isTickAlive(riskCheckPeriod)) {
				return true;
			}
			
			landImmediately();
			HawkLog.logPrintln("dbmanager risk check warning");
			return false;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		return true;	
	}
	
	/**
	 * 数据库模式检查
	 * @return
	 */
	public boolean dbSchemeCheck() {
		// Every entity column must exist in its table, compared in lower case; extra table columns
		// are allowed. A missing column throws, and the catch turns that into a false return.
		try {
			if (!HawkAppCfg.getInstance().isDbSchemeCheck()) {
				return true;
			}
			
			for (Entry<String, String> entry : HawkDBEntity.getEntityTableNames().entrySet()) {
				String tableName = entry.getValue();
				Set<String> dbCols = queryMysqlColName(tableName);
				List<String> entityCols = HawkDBEntity.getColumnNames(entry.getKey());
				for (String colName : entityCols) {
					if (!dbCols.contains(colName.toLowerCase())) {
						HawkLog.errPrintln("db entity table column not exist in mysql, class: {}, column: {}", entry.getKey(), colName);
						throw new RuntimeException("db scheme check faild, table column not exist, class: " + entry.getKey() + ", column: " + colName);
					}
				}
			}
			
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		return false;
	}
	
	/**
	 * 数据库查询表字段
	 * 
	 * @param tableName
	 */
	public Set<String> queryMysqlColName(final String tableName) {
		// Names are stored in lower case in a sorted set. If the metadata read fails, the set
		// holds whatever was read so far, possibly nothing, so dbSchemeCheck then fails on the
		// first column.
		final Set<String> tableCols = new TreeSet<String>();
		
		Session session = getSession();
		Transaction trans = session.beginTransaction();  
		try {  
		    session.doWork(new Work() {
                @Override
                public void execute(Connection conn) throws SQLException {
                	DatabaseMetaData metaData = conn.getMetaData();  
    		        // The connection's current catalog is passed as the schema pattern, so the
    		        // lookup stays within the connected database.
    		        String dbName = conn.getCatalog();  
    		        ResultSet rs = metaData.getColumns(null, dbName, tableName, null);  
    		        
    		        try {
    		            while (rs.next()) {  
    		                String colName = rs.getString("COLUMN_NAME");
    		                tableCols.add(colName.toLowerCase());
    		            }  
    		        } finally {
    		            rs.close();
    		        }
                }
            });
		    
		    trans.commit();
		    flushSession(session);
		    
		} catch (Exception e) {
			rollbackTransaction(trans);
			HawkException.catchException(e);
		} finally {
			closeSession(session);
		}
		
		return tableCols;
	}

	/**
	 * 执行线程
	 */
	@Override
	public void run() {
		// While the database is in exception, replay and landing both stop, and queued ops wait in
		// asyncMap. Otherwise cached ops are replayed first, then due ops are landed. The thread
		// sleeps only when nothing landed, so a backlog drains without pauses.
		while (running) {
			dbRiskCheck();
			
			if (isDbInException()) {
				HawkOSOperator.sleep();
				continue;
			}
			
			processFailedEntities();
			
			try {
				if (executeAsyncOp() <= 0) {
					HawkOSOperator.sleep();
				}
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
		
		/**
		 * 数据落地操作
		 */
		int opCount = this.asyncMap.size();
		// After running is cleared, one last pass replays cached ops and then forces every queued
		// op out whatever its land time. With a pool, those ops are only handed to it here;
		// close() shuts the pool afterwards.
		landImmediately = true;
		processFailedEntities();
		executeAsyncOp();
		HawkLog.logPrintln("dbmanager exit dataland complete, opCount: {}", opCount);
	}
}
