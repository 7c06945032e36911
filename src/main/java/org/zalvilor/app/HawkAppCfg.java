package org.zalvilor.app;

import org.zalvilor.config.HawkConfigBase;
import org.zalvilor.config.HawkConfigManager;

/**
 * Settings of the app. An app loads them from cfg/app.xml with
 * {@code new HawkConfigStorage(HawkAppCfg.class)} (one child element of the root, whose attributes
 * are the field names) or fills a {@code new HawkAppCfg()} in code, then hands it to
 * {@link HawkApp#init(HawkAppCfg)}. The defaults let an app run with nothing set: every optional
 * service stays off.
 */
@HawkConfigManager.XmlResource(file = "cfg/app.xml")
public class HawkAppCfg extends HawkConfigBase {
	/**
	 * The last constructed settings, the ones the app runs with
	 */
	private static HawkAppCfg instance = null;

	// ---------------------------------------------------------------- general
	/** Server id, logged as the prefix of monitor and action logs and seeding uuids; none by default */
	public String serverId = null;
	/** Debug mode (config tamper check, invoker checks, asm logs); off by default */
	public boolean debug = false;
	/** Root directory of log files; "logs" under the work directory by default */
	public String logPath = "logs";
	/** Extra pid file written at run, besides pid.log; none by default */
	public String pidFile = null;
	/** Offset of the logic clock to the system clock in ms; 0 by default */
	public long calendarOffset = 0;
	/** Encode uuids with the server id (HawkUUIDGenerator); off by default */
	public boolean uuidEncode = false;
	/** Enable the object pool; off by default */
	public boolean objectPool = false;
	/** Enable the asm intercept (cfg/asm_aop.xml); off by default */
	public boolean useAsm = false;
	/** Delay between init and the start of networking in ms; 0 = on the first tick */
	public long delayInitTime = 0;

	// ---------------------------------------------------------------- threads and ticks
	/** Worker threads for objects, messages and protocols; 1 by default, so objects can be created */
	public int threadNum = 1;
	/** Period of the main loop and of the worker ticks in ms; 50 by default */
	public int tickPeriod = 50;
	/** Threads of the extra task pool; 0 = none */
	public int extraThreads = 0;
	/** Cost in ms above which a tick or delay task is logged as slow; 100 by default */
	public long taskTimeout = 100;
	/** Cost in ms above which a protocol or message handling is logged as slow; 100 by default */
	public long protoTimeout = 100;

	// ---------------------------------------------------------------- network
	/** TCP game port; 0 = no tcp listener */
	public int tcpPort = 0;
	/** WebSocket game port; 0 = no websocket listener */
	public int wsPort = 0;
	/** Netty i/o threads; 0 = networking off */
	public int ioThreads = 0;
	/** Socket receive buffer in bytes; 64 KiB by default */
	public int rcvBufSize = 65536;
	/** Socket send buffer in bytes; 64 KiB by default */
	public int sndBufSize = 65536;
	/** Idle time in ms after which a session is treated as idle; 0 = no idle check */
	public int sessionIdleTime = 0;
	/** Protocols per second allowed for each session; 0 = no limit */
	public int sessionPPS = 0;
	/** New connections accepted per second; 0 = no limit */
	public int connectSpeed = 0;
	/** Identify prefix of protocol frames; negative = frames carry no identify */
	public int protocolIdentify = -1;
	/** Largest protocol body in bytes; 0 = no limit */
	public int maxProtocolSize = 0;

	// ---------------------------------------------------------------- http
	/** Config of the embedded http server; none = no http server */
	public String httpCfg = null;
	/** Enable the http url client service; off by default */
	public boolean urlServiceEnable = false;
	/** Timeout of http url requests in ms; 5000 by default */
	public int httpUrlTimeout = 5000;

	// ---------------------------------------------------------------- config and scripts
	/** Packages of config classes, comma separated; none = no config loading */
	public String configPackages = null;
	/** Config tamper check level, active in debug mode when above 0; 0 by default */
	public int configModifyCheck = 0;
	/** Script config xml; none = no script manager */
	public String scriptXml = null;
	/** Packages of script classes, comma separated; none by default */
	public String scriptPackages = null;

	// ---------------------------------------------------------------- database
	/** Hibernate config xml; the database is used only when this and dbConnUrl are set */
	public String dbHbmXml = null;
	/** JDBC url of the database; none by default */
	public String dbConnUrl = null;
	/** Database user; none by default */
	public String dbUserName = null;
	/** Database password; none by default */
	public String dbPassWord = null;
	/** Packages of entity classes, comma separated; none by default */
	public String entityPackages = null;
	/** Period of the async database threads in ms; 0 = no async threads */
	public int dbAsyncPeriod = 0;
	/** Async database threads; 0 = none */
	public int dbThreads = 0;
	/** Idle entity operations kept in the pool; 0 = no pool */
	public int dbEntityOpIdleCount = 0;
	/** Cost in ms above which a database operation is logged as slow; 100 by default */
	public long dbOpTimeout = 100;
	/** Period in ms of the database risk check and keepalive; 0 = off */
	public long dbRiskCheckPeriod = 0;
	/** Keep failed operations in memory while the database is failing; off by default */
	public boolean dbCacheInException = false;
	/** Most failed operations kept while the database is failing; 0 = no limit */
	public int dbCacheMaxCountInException = 0;
	/** Generate a uuid primary key for entities without one; off by default */
	public boolean dbAutoPrimaryKey = false;
	/** Check the database scheme at run; off by default */
	public boolean dbSchemeCheck = false;
	/** JDBC connect timeout in ms; 0 = driver default */
	public int jdbcConnectTimeout = 0;
	/** JDBC socket timeout in ms; 0 = driver default */
	public int jdbcSocketTimeout = 0;

	// ---------------------------------------------------------------- profiler
	/** Enable the performance analyzer; off by default */
	public boolean analyzerEnable = false;
	/** Period of the performance analyzer in ms; 60000 by default */
	public long analyzerPeriod = 60000;

	// ---------------------------------------------------------------- zookeeper
	/** ZooKeeper address; none = no ZooKeeper */
	public String zkAddress = null;
	/** ZooKeeper root node of the app's nodes; none by default */
	public String zkRootNode = null;
	/** Load config from ZooKeeper; off by default */
	public boolean cfgFromZk = false;
	/** Save the ZooKeeper config to disk; off by default */
	public boolean zkCfgToDisk = false;

	// ---------------------------------------------------------------- sms and email
	/** Sms app id; none = no sms service */
	public String smsAppId = null;
	/** Sms app key; none by default */
	public String smsAppKey = null;
	/** Sms service url; none by default */
	public String smsURL = null;
	/** Smtp host; none = no email service */
	public String emailHost = null;
	/** Smtp port; 25 by default */
	public int emailPort = 25;
	/** Smtp user; none by default */
	public String emailUser = null;
	/** Smtp password; none by default */
	public String emailPwd = null;

	/**
	 * Constructor; the new settings become the ones getInstance returns
	 */
	public HawkAppCfg() {
		// Every construction replaces the instance. When HawkConfigStorage loads cfg/app.xml, the
		// last record built wins. Building a HawkAppCfg anywhere else, even one never passed to
		// init, changes what getInstance returns.
		instance = this;
	}

	/**
	 * The app's settings
	 * 
	 * @return null before any settings exist
	 */
	public static HawkAppCfg getInstance() {
		// Null until the first HawkAppCfg is built. Callers such as
		// HawkConfigManager.isModifyCheck test for null.
		return instance;
	}

	/**
	 * Some settings have no getter and are read as public fields. ExampleApp reads dbHbmXml and
	 * dbConnUrl this way. Others without a getter include calendarOffset, extraThreads,
	 * configPackages, scriptXml, scriptPackages, entityPackages and dbAsyncPeriod.
	 */
	public String getServerId() {
		return serverId;
	}

	public boolean isDebug() {
		return debug;
	}

	public String getLogPath() {
		return logPath;
	}

	public String getPidFile() {
		return pidFile;
	}

	public boolean isUuidEncode() {
		return uuidEncode;
	}

	public boolean isObjectPool() {
		return objectPool;
	}

	public boolean isUseAsm() {
		return useAsm;
	}

	public long getDelayInitTime() {
		return delayInitTime;
	}

	public int getThreadNum() {
		return threadNum;
	}

	public int getTickPeriod() {
		return tickPeriod;
	}

	public long getTaskTimeout() {
		return taskTimeout;
	}

	public long getProtoTimeout() {
		return protoTimeout;
	}

	public int getTcpPort() {
		return tcpPort;
	}

	public int getWsPort() {
		return wsPort;
	}

	public int getIoThreads() {
		return ioThreads;
	}

	public int getRcvBufSize() {
		return rcvBufSize;
	}

	public int getSndBufSize() {
		return sndBufSize;
	}

	public int getSessionIdleTime() {
		return sessionIdleTime;
	}

	public int getSessionPPS() {
		return sessionPPS;
	}

	public int getConnectSpeed() {
		return connectSpeed;
	}

	public int getProtocolIdentify() {
		return protocolIdentify;
	}

	public int getMaxProtocolSize() {
		return maxProtocolSize;
	}

	public String getHttpCfg() {
		return httpCfg;
	}

	public boolean isUrlServiceEnable() {
		return urlServiceEnable;
	}

	public int getHttpUrlTimeout() {
		return httpUrlTimeout;
	}

	public int getConfigModifyCheck() {
		return configModifyCheck;
	}

	public int getDbThreads() {
		return dbThreads;
	}

	public int getDbEntityOpIdleCount() {
		return dbEntityOpIdleCount;
	}

	public long getDbOpTimeout() {
		return dbOpTimeout;
	}

	public long getDbRiskCheckPeriod() {
		return dbRiskCheckPeriod;
	}

	public boolean isDbCacheInException() {
		return dbCacheInException;
	}

	public int getDbCacheMaxCountInException() {
		return dbCacheMaxCountInException;
	}

	public boolean isDbAutoPrimaryKey() {
		return dbAutoPrimaryKey;
	}

	public boolean isDbSchemeCheck() {
		return dbSchemeCheck;
	}

	public int getJdbcConnectTimeout() {
		return jdbcConnectTimeout;
	}

	public int getJdbcSocketTimeout() {
		return jdbcSocketTimeout;
	}

	public boolean isAnalyzerEnable() {
		return analyzerEnable;
	}

	public long getAnalyzerPeriod() {
		return analyzerPeriod;
	}

	public String getZkAddress() {
		return zkAddress;
	}

	public String getZkRootNode() {
		return zkRootNode;
	}

	public boolean isCfgFromZk() {
		return cfgFromZk;
	}

	public boolean isZkCfgToDisk() {
		return zkCfgToDisk;
	}

	public String getSmsAppId() {
		return smsAppId;
	}

	public String getSmsAppKey() {
		return smsAppKey;
	}

	public String getSmsURL() {
		return smsURL;
	}

	public String getEmailHost() {
		return emailHost;
	}

	public int getEmailPort() {
		return emailPort;
	}

	public String getEmailUser() {
		return emailUser;
	}

	public String getEmailPwd() {
		return emailPwd;
	}
}
