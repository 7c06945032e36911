/*
 * Servlet filter that gates script requests on HawkApp's script-availability flag, passing them
 * down the chain only while scripts are available.
 */
package org.zalvilor.script;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zalvilor.app.HawkApp;
import org.zalvilor.log.HawkLog;

/**
 * 脚本过滤器
 * 
 */
public class HawkScriptFilter implements Filter {
	/**
	 * init and destroy hold no state, so the filter needs no setup or cleanup.
	 */
	@Override
	public void init(FilterConfig filterCfg) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		// 脚本服务不可用, 拒绝请求
		if (!HawkApp.getInstance().isScriptAvailable()) {
			// Logs the query string for HTTP requests, or the request's toString otherwise, then
			// answers 406 Not Acceptable without calling the chain.
			if (request instanceof HttpServletRequest) {
				HttpServletRequest httpRequest = (HttpServletRequest) request;
				HawkLog.logPrintln("script service unavailable: {}", httpRequest.getQueryString());
			} else {
				HawkLog.logPrintln("script service unavailable: {}", request.toString());
			}
			
			HttpServletResponse resp = (HttpServletResponse)response;
			resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "script service unavailable");
			return;
		}
		
		// 脚本服务可用, 继续处理请求
		filterChain.doFilter(request, response);
	}

	
}
