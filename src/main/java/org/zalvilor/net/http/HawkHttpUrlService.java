package org.zalvilor.net.http;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;

/**
 * Http(s) client service over a Jetty HttpClient.
 * 
 * The client starts at init, or at the first request when init was never called (the sms
 * service and the script proxy send requests whether or not the app enabled this service).
 * Its threads are daemon threads, so a client nobody closes does not keep the process alive.
 */
public class HawkHttpUrlService {
	/**
	 * Jetty http client, null while not started
	 */
	private HttpClient httpClient;
	/**
	 * Connect timeout in ms (0 keeps the client's default)
	 */
	private int timeout;
	/**
	 * Single instance
	 */
	private static final HawkHttpUrlService instance = new HawkHttpUrlService();
	
	/**
	 * Get the instance
	 * 
	 * @return
	 */
	public static HawkHttpUrlService getInstance() {
		return instance;
	}
	
	/**
	 * Constructor
	 */
	private HawkHttpUrlService() {
		// 0 keeps Jetty's default connect timeout until init sets one.
		this.timeout = 0;
	}
	
	/**
	 * Initialise the service and start its client
	 * 
	 * @param timeout connect timeout in ms
	 * @return
	 */
	public boolean init(int timeout) {
		// Stored before getHttpClient, so a client created by this call already uses it.
		this.timeout = timeout;
		HttpClient client = getHttpClient();
		if (client == null) {
			return false;
		}
		
		// Also applied here because a request made before init may already have started the client
		// without this timeout.
		if (timeout > 0) {
			client.setConnectTimeout(timeout);
		}
		HawkLog.logPrintln("http url service init success, timeout: {}", timeout);
		return true;
	}
	
	/**
	 * Get the started client, starting it when needed
	 * 
	 * @return null when it fails to start
	 */
	private synchronized HttpClient getHttpClient() {
		// Synchronized, so concurrent first requests start only one client.
		if (httpClient != null) {
			return httpClient;
		}
		
		try {
			QueuedThreadPool threadPool = new QueuedThreadPool();
			threadPool.setName("HawkHttpClient");
			threadPool.setDaemon(true);
			
			HttpClient client = new HttpClient(new SslContextFactory.Client());
			client.setExecutor(threadPool);
			// The scheduler thread is a daemon too (second argument true), like the pool threads.
			client.setScheduler(new ScheduledExecutorScheduler("HawkHttpClient-scheduler", true));
			if (timeout > 0) {
				client.setConnectTimeout(timeout);
			}
			// If start throws, httpClient stays null and the next call tries again.
			client.start();
			httpClient = client;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return httpClient;
	}
	
	/**
	 * Http get request
	 * 
	 * @param url
	 * @param timeout total request timeout in ms (0 for none)
	 * @return the response, null on failure or timeout
	 */
	public ContentResponse doGet(String url, int timeout) {
		return doRequest(url, HttpMethod.GET, null, timeout);
	}
	
	/**
	 * Http post request
	 * 
	 * @param url
	 * @param body request body, sent as UTF-8 text (null for none)
	 * @param timeout total request timeout in ms (0 for none)
	 * @return the response, null on failure or timeout
	 */
	public ContentResponse doPost(String url, String body, int timeout) {
		return doRequest(url, HttpMethod.POST, body, timeout);
	}
	
	/**
	 * Send a request and wait for its response
	 * 
	 * @param url
	 * @param method
	 * @param body
	 * @param timeout
	 * @return
	 */
	private ContentResponse doRequest(String url, HttpMethod method, String body, int timeout) {
		try {
			HttpClient client = getHttpClient();
			if (client == null) {
				return null;
			}
			
			// send() blocks until the response arrives. It throws on timeout or I/O failure, which
			// gives null below. An HTTP error status still returns the response.
			Request request = client.newRequest(url).method(method).timeout(timeout, TimeUnit.MILLISECONDS);
			if (body != null) {
				// The body is sent as UTF-8 bytes.
				request.content(new StringContentProvider(body, "UTF-8"));
			}
			return request.send();
		} catch (Exception e) {
			HawkException.catchException(e, url);
		}
		return null;
	}
	
	/**
	 * Stop the client
	 */
	public synchronized void close() {
		if (httpClient == null) {
			return;
		}
		
		try {
			httpClient.stop();
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		// Cleared even when stop failed, so the next request starts a new client.
		httpClient = null;
	}
}
