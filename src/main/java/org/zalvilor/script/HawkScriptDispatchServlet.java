/*
 * Forwards script HTTP calls to the server named in the first path segment. The server id is
 * resolved to a base URI, the script path is appended, and the request is replayed through
 * HawkHttpUrlService, whose response body is written back as text. GET forwards the query string.
 * POST reads the whole body, stores it in request attributes and forwards it as the POST content.
 * Every response sets a wildcard CORS origin header, and OPTIONS answers preflight requests.
 */
package org.zalvilor.script;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.http.HttpMethod;
import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.net.http.HawkHttpUrlService;
import org.zalvilor.octets.HawkOctets;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分发执行配置脚本 
 */
public class HawkScriptDispatchServlet extends HttpServlet {
	// 脚本文件路径
	static String SCRIPT_PATH = "script";
	
	/**
	 * 日志记录
	 */
	static Logger logger = LoggerFactory.getLogger("Script");
	
	/**
	 * 设置脚本文件路径
	 */
	public static void setScriptPath(String path) {
		// SCRIPT_PATH is static, so a new path applies to every servlet instance and every later
		// request; an empty path drops the segment from proxied URLs.
		SCRIPT_PATH = path;
	}
	
	@Override
    protected void doOptions(HttpServletRequest request, HttpServletResponse response) {
		// Answers CORS preflight for any origin, allowing the custom signature, encrypt, token and
		// user headers so browsers may send them on the real request.
		response.setCharacterEncoding("utf-8");
		response.setContentType("text/html; charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Headers", "Origin, No-Cache, X-Requested-With, If-Modified-Since, Pragma, Last-Modified, Cache-Control, Expires, Content-Type, X-E4M-With, signature, encrypt, token, user");
    }
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String postContent = null;
		ServletInputStream sis = request.getInputStream();
		boolean isBinary = false;
		// Any content type containing octet-stream is read as binary; everything else, including a
		// missing type, is read as text.
		if (!HawkOSOperator.isEmptyString(request.getContentType()) && request.getContentType().contains("octet-stream")) {
			isBinary = true;
		}
		
		int postSize = 0;
		// The body is read in 1024-byte chunks until read returns -1 or 0.
		byte[] bytes = new byte[1024];
		if (isBinary) {
			// 二进制数据
			HawkOctets octets = new HawkOctets();
			while (true) {
				int readSize = sis.read(bytes);
				if (readSize <= 0) {
					break;
				}
				
				octets.add(bytes, 0, readSize);
				postSize += readSize;
			}
			
			// 二进制数据
			if (postSize > 0) {
				byte[] postData = new byte[postSize];
				// Only the first postSize bytes are copied, giving an exact-length array for the
				// PostData attribute.
				System.arraycopy(octets.getByteArray(), 0, postData, 0, postSize);
				// The binary body is also decoded as UTF-8 to become the forwarded POST content;
				// an empty body leaves postContent null.
				postContent = new String(postData, "UTF-8");
				// 设置post数据
				request.setAttribute("PostData", postData);
				request.setAttribute("PostSize", postSize);
			}
		} else {
			// 文本数据
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (true) {
				int readSize = sis.read(bytes);
				if (readSize <= 0) {
					break;
				}
				
				baos.write(bytes, 0, readSize);
				postSize += readSize;
			}
			
			postContent = baos.toString("UTF-8");
			// 设置查询数据
			request.setAttribute("QueryString", postContent);
			request.setAttribute("PostSize", postSize);
		}
		
		// 代理请求
		proxyDoPost(request, response, postContent);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setCharacterEncoding("utf-8");
		response.setContentType("text/html; charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader("Access-Control-Allow-Origin", "*");
		
		// A QueryString request attribute takes priority over the URL's own query string.
		String queryString = (String)request.getAttribute("QueryString");
		if (HawkOSOperator.isEmptyString(queryString)) {
			queryString = request.getQueryString();
		}
		
		// 去除首尾空格
		if (!HawkOSOperator.isEmptyString(queryString)) {
			queryString = queryString.trim();
		}
		// 记录请求串
		logger.info("http query string: {}", queryString);
		
		String decodeQuery = null;
		if (!HawkOSOperator.isEmptyString(queryString))  {
			// A lone '%' not followed by two hex digits becomes %25, and '+' becomes %2B, so
			// decoding neither throws nor turns '+' into a space. For example, a+b&p=50% becomes
			// a%2Bb&p=50%25 and decodes back to a+b&p=50%. decodeQuery is only logged; the
			// rewritten queryString is what gets forwarded.
			queryString = queryString.replaceAll("%(?![0-9a-fA-F]{2})", "%25").replaceAll("\\+", "%2B");
			decodeQuery = URLDecoder.decode(queryString, "UTF-8");
		}
		
		// 获取ip地址
		String ipAddr = HawkOSOperator.getHttpIpAddr(request);
		logger.info("http script request, uri: {}, query: {}, ipAddr: {}", 
				request.getRequestURI(), decodeQuery, ipAddr);
		
		// 服务器未初始化完成, 无效请求, 拒绝
		if (!HawkApp.getInstance().isInitOK()) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		// 获取请求的uri
		if (HawkOSOperator.isEmptyString(request.getPathInfo())) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// pathInfo /s1/foo/bar gives proxyPath s1/foo/bar, pos 2 and serverId s1. A path with no
		// second slash, such as /foo, or an empty id, such as //foo, gives pos -1 or 0 and a 400.
		String proxyPath = request.getPathInfo().substring(1);
		int pos = proxyPath.indexOf("/");
		if (pos <= 0) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		String result = null;
		String serverId = proxyPath.substring(0, pos);
		String scriptUri = HawkApp.getInstance().getServerScriptUri(serverId);
		if (HawkOSOperator.isEmptyString(scriptUri)) {
			// An unknown server id still returns status 200, with a JSON error body whose code is
			// -1.
			result = HawkScript.failedResponse(HawkScript.SCRIPT_ERROR, "server not exist: " + serverId);
			response.getWriter().write(result);
			return;
		}
		
		if (!scriptUri.startsWith("http://") && !scriptUri.startsWith("HTTP://")) {
			scriptUri = "http://" + scriptUri;
		}
		
		// 去除uri尾部的'/'
		if (scriptUri.endsWith("/")) {
			scriptUri = scriptUri.substring(0, scriptUri.length() - 1);
		}
		
		if (!HawkOSOperator.isEmptyString(SCRIPT_PATH)) {
			scriptUri = scriptUri + "/" + SCRIPT_PATH;
		}
		
		// 获得代理的url
		String proxyUrl = scriptUri + proxyPath.substring(pos);
		if (!HawkOSOperator.isEmptyString(queryString)) {
			proxyUrl = proxyUrl + "?" + queryString;
		}
		result = proxyRequest(proxyUrl, HttpMethod.GET, null);
		// Whatever proxyRequest returns, either the remote body or a JSON error, is written with
		// status 200.
		response.getWriter().write(result);
	}
	
	/**
	 * 代理请求
	 */
	protected void proxyDoPost(HttpServletRequest request, HttpServletResponse response, String postContent) 
			throws ServletException, IOException {
		// Repeats doGet's routing checks and URL building, but uses no query string and forwards
		// postContent as the POST body; it runs after doPost has consumed the input stream.
		response.setCharacterEncoding("utf-8");
		response.setContentType("text/html; charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader("Access-Control-Allow-Origin", "*");
		
		// 获取ip地址
		String ipAddr = HawkOSOperator.getHttpIpAddr(request);
		logger.info("http script post request, uri: {}, ipAddr: {}", 
				request.getRequestURI(), ipAddr);
				
		// 服务器未初始化完成, 无效请求, 拒绝
		if (!HawkApp.getInstance().isInitOK()) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		// 获取请求的uri
		if (HawkOSOperator.isEmptyString(request.getPathInfo())) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		String proxyPath = request.getPathInfo().substring(1);
		int pos = proxyPath.indexOf("/");
		if (pos <= 0) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		String result = null;
		String serverId = proxyPath.substring(0, pos);
		String scriptUri = HawkApp.getInstance().getServerScriptUri(serverId);
		if (HawkOSOperator.isEmptyString(scriptUri)) {
			result = HawkScript.failedResponse(HawkScript.SCRIPT_ERROR, "server not exist: " + serverId);
			response.getWriter().write(result);
			return;
		}
		
		if (!scriptUri.startsWith("http://") && !scriptUri.startsWith("HTTP://")) {
			scriptUri = "http://" + scriptUri;
		}
		
		// 去除uri尾部的'/'
		if (scriptUri.endsWith("/")) {
			scriptUri = scriptUri.substring(0, scriptUri.length() - 1);
		}
		
		if (!HawkOSOperator.isEmptyString(SCRIPT_PATH)) {
			scriptUri = scriptUri + "/" + SCRIPT_PATH;
		}
		
		// 获得代理的url
		String proxyUrl = scriptUri + proxyPath.substring(pos);
		// No query string is appended here, so only the body carries parameters to the remote
		// script.
		result = proxyRequest(proxyUrl, HttpMethod.POST, postContent);
		response.getWriter().write(result);
	}
	
	/**
	 * 代理请求
	 */
	protected String proxyRequest(String proxyUrl, HttpMethod method, String postContent) {
		// Returns the remote body unchanged when a response arrives; otherwise returns a JSON
		// string with code -1 and msg "response null" or "exception". Any method other than GET is
		// sent as POST, and both use the app's configured HTTP timeout.
		JSONObject response = new JSONObject();
		try {
			ContentResponse httpResponse = null;
			if (method == HttpMethod.GET) {
				httpResponse = HawkHttpUrlService.getInstance().doGet(proxyUrl, HawkAppCfg.getInstance().getHttpUrlTimeout());
			} else {
				// 执行httpPost请求
				httpResponse = HawkHttpUrlService.getInstance().doPost(proxyUrl, postContent, HawkAppCfg.getInstance().getHttpUrlTimeout());
			}
			
			if (httpResponse != null) {
				return httpResponse.getContentAsString(); 
			}
			
			response.put("code", HawkScript.SCRIPT_ERROR);
			response.put("msg", "response null");
		} catch (Exception e) {
			HawkException.catchException(e);
			response.put("code", HawkScript.SCRIPT_ERROR);
			response.put("msg", "exception");
		}
		
		return response.toJSONString();
	}
}
