package org.zalvilor.actionlog;

import com.alibaba.fastjson.JSONObject;

import org.zalvilor.app.HawkAppObj;

/**
 * 行为日志对象代理
 * 
 * 通过它可以设置 action 日志中与 objId 相关联的属性
 */
public interface ActionObjProxy {
	/**
	 * 获取HawkAppObj的对象id, 写入action日志的id字段
	 * @param appObj
	 */
	String getObjId(HawkAppObj appObj);
	
	/**
	 * 其它你想要在action log中增加的属性, 直接放到data字段中，或者放到根路径下
	 * @param appObj
	 * @param root 日志根对象
	 */
	void putObjAttr(HawkAppObj appObj, JSONObject root);
}
