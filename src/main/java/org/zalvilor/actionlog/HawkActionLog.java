/*
 * Builds one JSON record for each call, holding source, action and the parameters under "data",
 * then writes it to the "Action" logger, prefixed with the server id from the app config.
 */
package org.zalvilor.actionlog;

import com.alibaba.fastjson.JSONObject;

import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.HawkAppObj;
import org.zalvilor.os.HawkException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HawkActionLog {
	// action 日志
	private static final Logger logger = LoggerFactory.getLogger("Action");
	
	// 对象操作代理
	private static ActionObjProxy objProxy;
	
	/**
	 * 设置行为对象代理
	 * @param proxy
	 */
	public static void setActionObjProxy(ActionObjProxy proxy) {
		objProxy = proxy;
	}
	
	public static void info(HawkAppObj obj, String source, String action, LogParams... params) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("source", source);
			jsonObject.put("action", action);
			
			JSONObject paramsJson = new JSONObject();
			for (LogParams param : params) {
				// Parameters are keyed by name, so a later parameter with the same name overwrites
				// an earlier one.
				paramsJson.put(param.getName(), param.getStringValue());
			}
			jsonObject.put("data", paramsJson);
			
			// With a null object or no proxy set, the record has no "id" field but is still
			// logged.
			if (obj != null && objProxy != null) {
				jsonObject.put("id", objProxy.getObjId(obj));
				objProxy.putObjAttr(obj, jsonObject);
			}
			
			logger.info("[{}] {}", HawkAppCfg.getInstance().getServerId(), jsonObject.toString());
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
}
