package org.zalvilor.net.http;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.script.HawkScriptDispatchServlet;
import org.zalvilor.script.HawkScriptFilter;
import org.zalvilor.script.HawkScriptServlet;

/**
 * Http server of the app: an embedded Tomcat serving
 * <ul>
 * <li>/script/&lt;id&gt;?query: the local scripts (HawkScriptServlet), behind HawkScriptFilter;</li>
 * <li>/proxy/&lt;serverId&gt;/&lt;id&gt;?query: the GM proxy (HawkScriptDispatchServlet), which
 * forwards to /script/&lt;id&gt; of the server that HawkApp.getServerScriptUri(serverId) names.</li>
 * </ul>
 * 
 * httpCfg (the app's httpCfg setting) is a port, e.g. "8080", listening on every address, or
 * host:port, e.g. "127.0.0.1:8080", listening on that address only.
 * 
 * Tomcat's base and work directories are under &lt;logPath&gt;/http, or under the system temp
 * directory when no logPath is set.
 */
public class HawkHttpServer {
	/**
	 * Embedded tomcat, null while not started
	 */
	private Tomcat tomcat;
	/**
	 * Single instance
	 */
	private static final HawkHttpServer instance = new HawkHttpServer();
	
	/**
	 * Get the instance
	 * 
	 * @return
	 */
	public static HawkHttpServer getInstance() {
		return instance;
	}
	
	/**
	 * Constructor
	 */
	private HawkHttpServer() {
	}
	
	/**
	 * Start the http server
	 * 
	 * @param httpCfg port, or host:port
	 * @return false when the setting is wrong or the server does not start
	 */
	public boolean startTomcatHttp(String httpCfg) {
		Tomcat server = null;
		try {
			String host = null;
			String portCfg = httpCfg.trim();
			int pos = portCfg.lastIndexOf(':');
			if (pos >= 0) {
				host = portCfg.substring(0, pos);
				portCfg = portCfg.substring(pos + 1);
			}
			// A port that is not a number throws NumberFormatException. The catch below handles
			// it, so the method returns false.
			int port = Integer.parseInt(portCfg.trim());
			
			String baseDir = null;
			HawkAppCfg appCfg = HawkAppCfg.getInstance();
			// Falls back to the system temp directory when the app config does not exist yet or
			// its logPath is empty.
			if (appCfg != null && !HawkOSOperator.isEmptyString(appCfg.getLogPath())) {
				baseDir = appCfg.getLogPath() + File.separator + "http";
			} else {
				baseDir = System.getProperty("java.io.tmpdir") + File.separator + "hawk-http";
			}
			// Made absolute against the process working directory before Tomcat gets it.
			baseDir = new File(baseDir).getAbsolutePath();
			
			server = new Tomcat();
			server.setBaseDir(baseDir);
			server.setPort(port);
			// getConnector creates the connector with the port set just above, so setPort has to
			// come before this call.
			Connector connector = server.getConnector();
			// An empty host, as in ":8080", leaves the connector listening on every address.
			if (!HawkOSOperator.isEmptyString(host)) {
				connector.setProperty("address", host.trim());
			}
			
			// Root context with no document base, so it serves only the servlets mapped below.
			Context context = server.addContext("", null);
			
			// script filter in front of the local scripts
			FilterDef filterDef = new FilterDef();
			filterDef.setFilterName("scriptFilter");
			filterDef.setFilter(new HawkScriptFilter());
			context.addFilterDef(filterDef);
			
			FilterMap filterMap = new FilterMap();
			filterMap.setFilterName("scriptFilter");
			filterMap.addURLPatternDecoded("/script/*");
			context.addFilterMap(filterMap);
			
			// local scripts
			Tomcat.addServlet(context, "script", new HawkScriptServlet());
			context.addServletMappingDecoded("/script/*", "script");
			
			// GM proxy to the scripts of other servers
			Tomcat.addServlet(context, "proxy", new HawkScriptDispatchServlet());
			context.addServletMappingDecoded("/proxy/*", "proxy");
			
			server.start();
			// A connector that cannot bind its port may not make start() throw. Its state shows
			// whether it is actually listening.
			if (connector.getState() != LifecycleState.STARTED) {
				HawkLog.errPrintln("http server start failed, httpCfg: {}", httpCfg);
				closeTomcat(server);
				return false;
			}
			
			// Assigned only after a successful start, so close() never sees a half-started server.
			tomcat = server;
			HawkLog.logPrintln("http server start success, httpCfg: {}", httpCfg);
			return true;
		} catch (Exception e) {
			HawkException.catchException(e, httpCfg);
			HawkLog.errPrintln("http server start failed, httpCfg: {}", httpCfg);
			if (server != null) {
				closeTomcat(server);
			}
		}
		return false;
	}
	
	/**
	 * Stop the http server (nothing to do when it never started)
	 */
	public void close() {
		// Calling close more than once, or before a start, does nothing.
		if (tomcat != null) {
			closeTomcat(tomcat);
			tomcat = null;
		}
	}
	
	/**
	 * Stop and destroy a tomcat
	 * 
	 * @param server
	 */
	private void closeTomcat(Tomcat server) {
		// Errors are logged and swallowed, so the failure paths of startTomcatHttp still return
		// false.
		try {
			server.stop();
			server.destroy();
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
}
