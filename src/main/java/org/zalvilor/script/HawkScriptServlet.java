package org.zalvilor.script;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zalvilor.app.HawkApp;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;

/**
 * Runs a local script: GET or POST /script/&lt;id&gt;?query (HawkScriptDispatchServlet forwards
 * its requests here).
 * 
 * A POST body takes the conventions of HawkScriptDispatchServlet: an octet-stream body goes to
 * the request attributes "PostData" (byte[]) and "PostSize", and the query stays the url's; a
 * text body is the query ("QueryString" and "PostSize").
 * 
 * The answer is 403 before the app finished its init; an unknown id, a refused client address,
 * a failed signature check or an exception of the script give HawkScript.failedResponse;
 * otherwise the script's result, encrypted when its config says so, or nothing when the script
 * returned HawkScript.SCRIPT_REDIRECT (it answered through the response itself).
 * 
 * The query is split at '&' and '=' and each part url-decoded in UTF-8 the way the dispatch
 * servlet decodes: a '+' stays a '+', a '%' not followed by two hex digits stays a '%'.
 */
public class HawkScriptServlet extends HttpServlet {
	/**
	 * Logger
	 */
	static Logger logger = LoggerFactory.getLogger("Script");
	
	@Override
	protected void doOptions(HttpServletRequest request, HttpServletResponse response) {
		// Answers a CORS preflight with 200 and no body. A browser sends the real request only if
		// each of its extra headers is in this allow list.
		response.setCharacterEncoding("utf-8");
		response.setContentType("text/html; charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Headers", "Origin, No-Cache, X-Requested-With, If-Modified-Since, Pragma, Last-Modified, Cache-Control, Expires, Content-Type, X-E4M-With, signature, encrypt, token, user");
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletInputStream sis = request.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// read returns -1 at the end of the body. It returns 0 only for an empty buffer, so "<= 0"
		// stops exactly at the end.
		byte[] bytes = new byte[1024];
		while (true) {
			int readSize = sis.read(bytes);
			if (readSize <= 0) {
				break;
			}
			baos.write(bytes, 0, readSize);
		}
		
		int postSize = baos.size();
		// The empty check comes first, so contains is never called on a missing content type.
		if (!HawkOSOperator.isEmptyString(request.getContentType()) && request.getContentType().contains("octet-stream")) {
			// binary data
			if (postSize > 0) {
				request.setAttribute("PostData", baos.toByteArray());
				request.setAttribute("PostSize", postSize);
			}
		} else {
			// text data is the query
			request.setAttribute("QueryString", baos.toString("UTF-8"));
			request.setAttribute("PostSize", postSize);
		}
		
		doGet(request, response);
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setCharacterEncoding("utf-8");
		response.setContentType("text/html; charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader("Access-Control-Allow-Origin", "*");
		
		String queryString = (String) request.getAttribute("QueryString");
		if (HawkOSOperator.isEmptyString(queryString)) {
			queryString = request.getQueryString();
		}
		
		if (!HawkOSOperator.isEmptyString(queryString)) {
			queryString = queryString.trim();
		}
		
		String ipAddr = HawkOSOperator.getHttpIpAddr(request);
		// This logs before the init check, so requests refused with 403 are logged too.
		logger.info("http script request, uri: {}, query: {}, ipAddr: {}", request.getRequestURI(), queryString, ipAddr);
		
		// the server has not finished its init, refuse
		if (!HawkApp.getInstance().isInitOK()) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		String scriptId = request.getPathInfo();
		if (!HawkOSOperator.isEmptyString(scriptId)) {
			// Path info starts with '/', so "/reload" gives the id "reload". A bare "/" gives an
			// empty id, which answers "script not exist: ".
			scriptId = scriptId.substring(1);
		}
		
		HawkScript script = null;
		if (!HawkOSOperator.isEmptyString(scriptId)) {
			script = HawkScriptManager.getInstance().getScript(scriptId);
		}
		
		if (script == null) {
			response.getWriter().write(HawkScript.failedResponse(HawkScript.SCRIPT_ERROR, "script not exist: " + scriptId));
			return;
		}
		
		if (!script.isAllowIp(ipAddr)) {
			logger.info("http script ip refused, uri: {}, ipAddr: {}", request.getRequestURI(), ipAddr);
			response.getWriter().write(HawkScript.failedResponse(HawkScript.SCRIPT_ERROR, "ip not allowed: " + ipAddr));
			return;
		}
		
		// The check sees the same trimmed query that the script later gets parsed.
		if (!script.doCheck(request, queryString)) {
			response.getWriter().write(HawkScript.failedResponse(HawkScript.SCRIPT_ERROR, "signature check failed"));
			return;
		}
		
		String result = null;
		try {
			result = script.action(parseQuery(queryString), new HawkScriptHttpInfo(request, response));
		} catch (Exception e) {
			HawkException.catchException(e, request.getRequestURI());
			result = HawkScript.failedResponse(HawkScript.SCRIPT_ERROR, "script exception");
		}
		
		// the script answered through the response itself
		if (HawkScript.SCRIPT_REDIRECT.equals(result)) {
			return;
		}
		
		// A null result leaves the 200 with an empty body.
		if (result != null) {
			response.getWriter().write(script.encryptResponse(request, result));
		}
	}
	
	/**
	 * Parse a query string into its parameters
	 * 
	 * @param queryString
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static Map<String, String> parseQuery(String queryString) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (HawkOSOperator.isEmptyString(queryString)) {
			return params;
		}
		
		for (String pair : queryString.split("&")) {
			// Skips the empty parts left by "a=1&&b=2" or a trailing '&'.
			if (pair.length() <= 0) {
				continue;
			}
			
			// Splits at the first '=' only, so "k=a=b" gives the value "a=b" and "flag" gives "".
			// For a repeated key, the later value wins.
			int pos = pair.indexOf('=');
			String key = pos >= 0 ? pair.substring(0, pos) : pair;
			String value = pos >= 0 ? pair.substring(pos + 1) : "";
			params.put(decode(key), decode(value));
		}
		return params;
	}
	
	/**
	 * Url-decode one part of a query
	 * 
	 * @param text
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static String decode(String text) throws UnsupportedEncodingException {
		// Example: "a+b%zz%41" becomes "a%2Bb%25zz%41", which decodes to "a+b%zzA".
		text = text.replaceAll("%(?![0-9a-fA-F]{2})", "%25").replaceAll("\\+", "%2B");
		return URLDecoder.decode(text, "UTF-8");
	}
}
