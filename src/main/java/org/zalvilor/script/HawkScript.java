/*
 * Base class for HTTP script handlers. Subclasses implement action, while this class builds JSON
 * result strings, checks the caller's IP and an MD5 request signature, and can XOR-encode and
 * Base64-encode responses. Per-script settings come from the script manager's config, looked up by
 * the command given to setScriptCmd. The static error-message map is shared by every script and
 * supplies default messages for failedResponse.
 */
package org.zalvilor.script;

import com.alibaba.fastjson.JSONObject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.zalvilor.cryption.HawkBase64;
import org.zalvilor.cryption.HawkMd5;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 脚本接口基类
 * 
 */
public abstract class HawkScript {
	protected static final Logger logger = LoggerFactory.getLogger("Script");
	
	// 脚本执行错误
	public static final int SCRIPT_ERROR = -1;

	// 换行符
	public static final String HTTP_NEW_LINE = "<br>";
	
	// 重定向具名返回值
	public static final String SCRIPT_REDIRECT = "redirect";
	
	// 错误信息映射表
	static Map<Integer, String> scriptErrMsgMap = new HashMap<Integer, String>();

	/**
	 * 添加错误映射描述
	 * 
	 * @param errCode
	 * @param errMsg
	 */
	public static void addErrMsg(int errCode, String errMsg) {
		// A later call with the same code replaces the earlier message; the map is one static
		// HashMap shared by all scripts.
		scriptErrMsgMap.put(errCode, errMsg);
	}
	
	/**
	 * 成功响应
	 */
	public static String successResponse(String msg) {
		JSONObject json = new JSONObject();
		json.put("code", 0);
		if (!HawkOSOperator.isEmptyString(msg)) {
			json.put("msg", msg);
		}
		return json.toJSONString();
	}
	
	/**
	 * 成功响应
	 */
	public static String successResponse(String msg, JSONObject params) {
		JSONObject json = new JSONObject();
		json.put("code", 0);
		if (!HawkOSOperator.isEmptyString(msg)) {
			json.put("msg", msg);
		}
		
		if (params != null) {
			for (String key : params.keySet()) {
				// Params are copied after code and msg, so a params key named code or msg
				// overwrites them; for example, params {code:5} yields code 5.
				json.put(key, params.get(key));
			}
		}
		return json.toJSONString();
	}
	
	/**
	 * 失败响应
	 */
	public static String failedResponse(int code, String msg) {
		JSONObject json = new JSONObject();
		json.put("code", code);
		if (HawkOSOperator.isEmptyString(msg)) {
			// An empty msg falls back to the registered text. For example, after addErrMsg(3,
			// "x"), failedResponse(3, null) gives {"code":3,"msg":"x"}. With no entry, the msg key
			// is omitted.
			msg = scriptErrMsgMap.get(code);
		}
		
		if (!HawkOSOperator.isEmptyString(msg)) {
			json.put("msg", msg);
		}
		
		return json.toJSONString();
	}
	
	/**
	 * 脚本命令
	 */
	protected String scriptCmd;
	
	/**
	 * 是否注解脚本
	 */
	protected boolean fromAnno;
	
	/**
	 * 处理脚本的md5值
	 */
	protected String scriptMd5;
	
	/**
	 * 允许ip地址列表
	 */
	protected Set<String> iptables;
	
	/**
	 * 脚本对应的配置
	 */
	protected HawkScriptConfig.ScriptInfo scriptInfo;
	
	/**
	 * 系统脚本
	 */
	protected boolean sysScript = false;
	
	/**
	 * 获取命令字
	 */
	public String getScriptCmd() {
		return scriptCmd;
	}
		
	/**
	 * 设置命令字
	 */
	public void setScriptCmd(String scriptCmd, boolean fromAnno) {
		this.scriptCmd = scriptCmd;
		this.fromAnno = fromAnno;
		// The config is looked up eagerly here; getScriptInfo retries the lookup later if this
		// returned null.
		this.scriptInfo = HawkScriptManager.getInstance().getScriptConfig().getScriptById(scriptCmd);
	}
	
	/**
	 * 获取对应脚本的配置
	 */
	public HawkScriptConfig.ScriptInfo getScriptInfo() {
		if (scriptInfo == null) {
			scriptInfo = HawkScriptManager.getInstance().getScriptConfig().getScriptById(scriptCmd);
		}
		return scriptInfo;
	}
	
	/**
	 * 是否源于注解
	 */
	public boolean isFromAnno() {
		return fromAnno;
	}
	
	/**
	 * 是否系统脚本
	 */
	public boolean isSysScript() {
		return sysScript;
	}
	
	/**
	 * 获取脚本的md5值
	 */
	public String getScriptMd5() {
		return scriptMd5;
	}

	/**
	 * 设置脚本的md5值
	 */
	public void setScriptMd5(String scriptMd5) {
		this.scriptMd5 = scriptMd5;
	}
	
	/**
	 * 添加允许访问的ip
	 * @param ip
	 */
	public void addAllowIp(String ip) {
		// Once any IP is added, isAllowIp accepts only the listed addresses.
		if (iptables == null) {
			iptables = new HashSet<>();
		}
		iptables.add(ip);
	}
	
	/**
	 * 判断ip是否满足要求
	 * @param ip
	 */
	public boolean isAllowIp(String ip) {
		// With no list, every IP passes. Matching is exact string equality, so the caller's
		// address format must match what was added.
		if (iptables == null) {
			// 无当前约束, 默认都允许
		} else if (!iptables.contains(ip)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 是否需要处理身份验证
	 */
	public boolean needCheckUser() {
		return false;
	}
	
	
	/**
	 * 通用校验处理
	 * 
	 * @param request
	 */
	public boolean doCheck(HttpServletRequest request, String queryString) {
		// 签名校验
		try {
			// Returns false on a failed check and logs the request URI; a thrown exception also
			// yields false.
			if (checkSignature(request, queryString)) {
				return true;
			}
			
			// 校验失败
			HawkLog.errPrintln("script signature check failed, script: {}", request.getRequestURI());
			return false;
		} catch (Exception e) {
			HawkException.catchException(e);
			return false;
		}
	}
	
	/**
	 * 签名验证
	 * 验证方式:
	 * header配置签名字段 md5[query string, uri crc]
	 * @param request
	 */
	private boolean checkSignature(HttpServletRequest request, String queryString) {
		try {
			// 注解脚本不做签名校验
			if (fromAnno) {
				return true;
			}
			
			// 系统脚本必须做签名验证
			if (!isSysScript()) {
				// Non-system scripts need a config entry: without one they are rejected, and if
				// the entry disables signatures they pass. System scripts skip this block and
				// always need the header.
				HawkScriptConfig.ScriptInfo scriptInfo = getScriptInfo();
				if (scriptInfo == null) {
					return false;
				}
				
				// 脚本无需签名校验
				if (!scriptInfo.isSignature()) {
					return true;
				}
			}
			
			// 签名为空不通过
			String signature = request.getHeader("signature");
			if (HawkOSOperator.isEmptyString(signature)) {
				return false;
			}
			
			// 头字段配置签名字段 md5[query string, uri crc]
			int uriCrc = HawkOSOperator.calcCrc(request.getRequestURI().getBytes());
			if (HawkOSOperator.isEmptyString(queryString)) {
				queryString = "";
			}
			
			// The expected signature is the hex MD5 of the query string, with each byte XORed by
			// the low 8 bits of the URI CRC, because the compound ^= narrows to byte. For example,
			// a CRC ending in 0x34 turns 'a' (0x61) into 0x55. A missing query string hashes as
			// empty input, and getBytes uses the platform default charset.
			byte[] bytes = queryString.getBytes();
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] ^= uriCrc;
			}
			
			// 计算md5
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(bytes);
			byte[] md5Bytes = messageDigest.digest();

			// 计算得到最终的md5值, 进行比较
			String calcMd5 = HawkMd5.md5BytesToHexString(md5Bytes);
			// md5匹配成功
			if (signature.equals(calcMd5)) {
				// The comparison is case-sensitive, so the header must use the same hex letter
				// case that HawkMd5 produces.
				return true;
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		return false;
	}
	
	/**
	 * 响应内容加密处理
	 * 
	 * @param request
	 * @param result
	 */
	protected String encryptResponse(HttpServletRequest request, String result) {
		try {
			HawkScriptConfig.ScriptInfo scriptInfo = getScriptInfo();
			if (scriptInfo == null || !scriptInfo.isEncrypt()) {
				return result;
			}
			
			int uriCrc = HawkOSOperator.calcCrc(request.getRequestURI().getBytes());
			// The manager's encrypt CRC is added to the URI CRC. Int overflow wraps, and only the
			// low byte of the sum becomes the XOR key; for example, low bytes 0xF0 and 0x20 give
			// key 0x10.
			uriCrc += HawkScriptManager.getInstance().getScriptEncryptCrc();
			
			// crc加密
			byte[] bytes = result.getBytes();
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] ^= uriCrc;
			}
			
			// The XORed bytes are Base64-encoded so the result stays text; applying the same XOR
			// to the decoded bytes restores the original.
			return HawkBase64.encode(bytes);
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		// On a missing config, disabled encryption or any exception, the plain result is returned
		// unchanged.
		return result;
	}
	
	/**
	 * 其他业务处理
	 * 
	 * @param: type 业务类型
	 * @param: args 参数列表
	 * @return 业务结果
	 */
	public Object doSomething(int type, Object... args) {
		// The base version returns null for every type; subclasses override it to add operations.
		return null;
	}
	
	/**
	 * 抽象方法
	 */
	public abstract String action(Map<String, String> params, HawkScriptHttpInfo httpInfo);
	
	//
	// 脚本声明注解
	//
	
	@Documented
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Declare {
		/**
		 * id
		 */
		public String id() default "";
		
		/**
		 * 描述
		 */
		public String desc() default "";
	}
}
