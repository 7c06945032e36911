/*
 * Sends a text message to a list of phone numbers, either through the SDK's multi-sender or by
 * posting a signed JSON body over HTTP. init stores the app id, key and URL; isValid requires all
 * three to be non-empty, and each send method checks it before doing anything else. Each send
 * wraps its work in a task posted with postExtraTask, and the boolean it returns is that call's
 * result, not the outcome of the send. The HTTP senders build the phone list with
 * phoneNumbersToJSONArray and sign the request with calculateSignature, using a random number and
 * the current time in seconds.
 */
package org.zalvilor.net.sms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qcloud.sms.SmsMultiSender;
import com.qcloud.sms.SmsMultiSenderResult;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.eclipse.jetty.client.api.ContentResponse;
import org.zalvilor.log.HawkLog;
import org.zalvilor.net.http.HawkHttpUrlService;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.os.HawkRand;
import org.zalvilor.os.HawkTime;
import org.zalvilor.task.HawkTaskManager;
import org.zalvilor.thread.HawkTask;

/**
 * sms服务类
 * 
 */
public class HawkSmsService {
	/**
	 * 获取HawkSmsService对象
	 */
	private static HawkSmsService instance;

	/** 开发者appId */
	private String appId;
	/** 开发者appkey */
	private String appKey;
	/** 国家码 */
	private final String nationCode = "86";
	/** 发送短信地址 */
	private String smsURL;
	/** 发送短信超时时间 */
	private int timeout = 5000;

	/**
	 * sms接口获取
	 * 
	 * @return
	 */
	public static HawkSmsService getInstance() {
		// Lazily creates the single instance on first use; init must still be called before
		// isValid passes.
		if (instance == null) {
			instance = new HawkSmsService();
		}
		return instance;
	}

	private HawkSmsService() {
	}

	/**
	 * sms接口初始化
	 * 
	 * @param appId
	 * @param appKey
	 * @param smsURL
	 * @return
	 */
	public boolean init(String appId, String appKey, String smsURL) {
		this.appId = appId;
		this.appKey = appKey;
		this.smsURL = smsURL;
		return true;
	}

	/**
	 * 接口是否可用
	 * 
	 * @return
	 */
	public boolean isValid() {
		// The SDK path does not read smsURL, but it is still required here because all send
		// methods share this check.
		if (HawkOSOperator.isEmptyString(this.appId)) {
			return false;
		}
		if (HawkOSOperator.isEmptyString(this.appKey)) {
			return false;
		}
		if (HawkOSOperator.isEmptyString(this.smsURL)) {
			return false;
		}
		return true;
	}

	/**
	 * sdk接口发送短信
	 */
	public boolean sendSdkSms(String msg, ArrayList<String> target) {
		HawkLog.logPrintln("sms send request, msg: {}, target: {}", msg, target);
		if (!isValid()) {
			return false;
		}
		return HawkTaskManager.getInstance().postExtraTask(new HawkTask() {
			@Override
			public Object run() {
				try {
					// An empty message or an empty target list ends the task before any request is
					// built, which also keeps phoneNumbersToJSONArray and calculateSignature from
					// running on an empty list.
					if (HawkOSOperator.isEmptyString(msg) || target.size() <= 0) {
						return false;
					}
					// appId must be numeric or parseInt throws; the exception is caught and the
					// task returns false.
					SmsMultiSender multiSender = new SmsMultiSender(Integer.parseInt(appId), appKey);
					// The nation code is fixed at "86" for every number in the list.
					SmsMultiSenderResult result = multiSender.send(0, nationCode, target, msg, "", "");
					HawkLog.logPrintln("sms send result :{}", result);
					// A non-zero result code from the SDK makes the task return false after the
					// result has been logged.
					if (result.result != 0) {
						return false;
					}
				} catch (Exception e) {
					HawkException.catchException(e);
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * http发送短信, 便于跨平台
	 * 
	 * @param msg
	 * @param target
	 * @return
	 */
	public boolean sendHttpsMsg(final String msg, final ArrayList<String> target) {
		if (!isValid()) {
			return false;
		}
		return HawkTaskManager.getInstance().postExtraTask(new HawkTask() {
			@Override
			public Object run() {
				try {
					if (HawkOSOperator.isEmptyString(msg) || target.size() <= 0) {
						return false;
					}
					// 构造请求参数
					long random = HawkRand.randInt();
					long curTime = HawkTime.getSeconds();

					// 按照协议替换手机号码格式,签名
					JSONObject data = new JSONObject();
					data.put("tel", phoneNumbersToJSONArray(nationCode, target));
					data.put("type", 0);
					data.put("msg", msg);
					data.put("sig", calculateSignature(appKey, random, msg, curTime, target));
					data.put("time", curTime);
					data.put("extend", "");
					data.put("ext", "");
					HawkLog.debugPrintln(data.toJSONString());
					// 发送
					String wholeUrl = String.format("%s?sdkappid=%d&random=%d", smsURL, Integer.valueOf(appId), random);
					HawkLog.debugPrintln(wholeUrl);
					ContentResponse response = HawkHttpUrlService.getInstance().doPost(wholeUrl, data.toJSONString(), timeout);
					/////////// 可以读取response.getContentAsString()来查看发送结果
					return response;
				} catch (Exception e) {
					HawkException.catchException(e);
				}
				return false;
			}
		});
	}

	/**
	 * http发送短信, 便于跨平台
	 * 
	 * @param msg
	 * @param target
	 * @return
	 */
	public boolean sendSms(final String msg, final ArrayList<String> target) {
		if (!isValid()) {
			return false;
		}
		// Builds and posts exactly the same signed request as sendHttpsMsg.
		return HawkTaskManager.getInstance().postExtraTask(new HawkTask() {
			@Override
			public Object run() {
				try {
					if (HawkOSOperator.isEmptyString(msg) || target.size() <= 0) {
						return false;
					}
					// 构造请求参数
					long random = HawkRand.randInt();
					long curTime = HawkTime.getSeconds();

					// 按照协议替换手机号码格式,签名
					JSONObject data = new JSONObject();
					data.put("tel", phoneNumbersToJSONArray(nationCode, target));
					data.put("type", 0);
					data.put("msg", msg);
					data.put("sig", calculateSignature(appKey, random, msg, curTime, target));
					data.put("time", curTime);
					data.put("extend", "");
					data.put("ext", "");
					HawkLog.debugPrintln(data.toJSONString());
					// 发送
					String wholeUrl = String.format("%s?sdkappid=%d&random=%d", smsURL, Integer.valueOf(appId), random);
					HawkLog.debugPrintln(wholeUrl);
					ContentResponse response = HawkHttpUrlService.getInstance().doPost(wholeUrl, data.toJSONString(), timeout);
					/////////// 可以读取response.getContentAsString()来查看发送结果
					return response;
				} catch (Exception e) {
					HawkException.catchException(e);
				}
				return false;
			}
		});
	}

	/**
	 * 号码转换
	 * 
	 * @param nationCode
	 * @param phoneNumbers
	 * @return
	 */
	public JSONArray phoneNumbersToJSONArray(String nationCode, ArrayList<String> phoneNumbers) {
		JSONArray tel = new JSONArray();
		int i = 0;
		// The loop reads index 0 before it checks the size, so the list must hold at least one
		// number or get throws.
		do {
			JSONObject telElement = new JSONObject();
			telElement.put("nationcode", nationCode);
			telElement.put("mobile", phoneNumbers.get(i));
			tel.add(telElement);
			i++;
		} while (i < phoneNumbers.size());
		return tel;
	}

	/**
	 * 计算电话签名
	 * 
	 * @param appkey
	 * @param random
	 * @param msg
	 * @param curTime
	 * @param phoneNumbers
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public String calculateSignature(String appkey, long random, String msg, long curTime, ArrayList<String> phoneNumbers) throws NoSuchAlgorithmException {
		// Joins the numbers with commas in list order; for example, ["a","b","c"] with key K,
		// random R and time T gives sha256 of "appkey=K&random=R&time=T&mobile=a,b,c". An empty
		// list throws at get(0).
		String phoneNumbersString = phoneNumbers.get(0);
		for (int i = 1; i < phoneNumbers.size(); i++) {
			phoneNumbersString += "," + phoneNumbers.get(i);
		}
		// sha256签名
		return HawkOSOperator.sha256(String.format("appkey=%s&random=%d&time=%d&mobile=%s", appkey, random, curTime, phoneNumbersString));
	}
}
