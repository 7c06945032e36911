package org.zalvilor.script;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Http request that runs a script, handed to HawkScript.action.
 * 
 * A script that answers through the response itself returns HawkScript.SCRIPT_REDIRECT. The
 * body of a POST is in the request attributes: "PostSize" (Integer) always; "PostData" (byte[])
 * for an octet-stream body, "QueryString" (String, also parsed into the action's parameters)
 * for a text body.
 */
public class HawkScriptHttpInfo {
	/**
	 * Http request
	 */
	private HttpServletRequest request;
	/**
	 * Http response
	 */
	private HttpServletResponse response;
	
	/**
	 * Constructor
	 * 
	 * @param request
	 * @param response
	 */
	public HawkScriptHttpInfo(HttpServletRequest request, HttpServletResponse response) {
		// Both are stored as given, without checks. A script answering itself writes to this
		// response and returns SCRIPT_REDIRECT so the servlet writes nothing more.
		this.request = request;
		this.response = response;
	}
	
	/**
	 * Http request
	 * 
	 * @return
	 */
	public HttpServletRequest getRequest() {
		return request;
	}
	
	/**
	 * Http response
	 * 
	 * @return
	 */
	public HttpServletResponse getResponse() {
		return response;
	}
}
