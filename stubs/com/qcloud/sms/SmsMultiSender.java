/*
 * STAND-IN: this is not the vendor's SMS SDK. HawkSmsService.sendSdkSms calls the qcloud SMS SDK
 * (com.qcloud.sms), which no package registry reachable here serves under that package, and the
 * vendor's host is not reachable from this machine either. This small replacement has only the
 * members HawkSmsService calls. It does the real work: it posts the message as JSON, in the form
 * HawkSmsService.sendSms uses, to the URL set by the system property "qcloud.sms.url" (meant to
 * point at a server on this machine; there is no default), and reads "result" from the JSON
 * answer.
 */
package com.qcloud.sms;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.zalvilor.os.HawkOSOperator;

/**
 * Sends one message to several phone numbers.
 */
public class SmsMultiSender {
	/**
	 * System property holding the URL the messages are posted to
	 */
	private static final String URL_PROPERTY = "qcloud.sms.url";
	
	/**
	 * Application id
	 */
	private int appId;
	/**
	 * Application key, signs the request
	 */
	private String appKey;
	/**
	 * Random request numbers
	 */
	private Random random = new Random();
	
	/**
	 * Constructor
	 * 
	 * @param appId
	 * @param appKey
	 */
	public SmsMultiSender(int appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}
	
	/**
	 * Send a message
	 * 
	 * @param type message type
	 * @param nationCode country code of the numbers
	 * @param phoneNumbers
	 * @param msg
	 * @param extend
	 * @param ext
	 * @return the answer's result
	 * @throws Exception when no URL is set, the request fails, or the answer has no result
	 */
	public SmsMultiSenderResult send(int type, String nationCode, ArrayList<String> phoneNumbers, String msg, String extend, String ext) throws Exception {
		// The URL comes from a system property, and this stub throws when it is unset. The qcloud
		// SDK posts to its own fixed service address instead.
		String url = System.getProperty(URL_PROPERTY);
		if (url == null || url.trim().length() <= 0) {
			throw new Exception("sms url not set, system property: " + URL_PROPERTY);
		}
		
		long rand = random.nextInt(1000000);
		long curTime = System.currentTimeMillis() / 1000;
		
		JSONArray tel = new JSONArray();
		StringBuilder mobiles = new StringBuilder();
		for (String phoneNumber : phoneNumbers) {
			JSONObject telElement = new JSONObject();
			telElement.put("nationcode", nationCode);
			telElement.put("mobile", phoneNumber);
			tel.add(telElement);
			
			if (mobiles.length() > 0) {
				mobiles.append(",");
			}
			mobiles.append(phoneNumber);
		}
		
		JSONObject data = new JSONObject();
		data.put("tel", tel);
		data.put("type", type);
		data.put("msg", msg);
		data.put("sig", HawkOSOperator.sha256(String.format("appkey=%s&random=%d&time=%d&mobile=%s", appKey, rand, curTime, mobiles)));
		data.put("time", curTime);
		data.put("extend", extend);
		data.put("ext", ext);
		
		String wholeUrl = String.format("%s?sdkappid=%d&random=%d", url.trim(), appId, rand);
		HttpURLConnection conn = (HttpURLConnection) new URL(wholeUrl).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(data.toJSONString().getBytes("UTF-8"));
			os.close();
			
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new Exception("sms request failed, http status: " + status);
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = conn.getInputStream();
			byte[] bytes = new byte[1024];
			int readSize = 0;
			while ((readSize = is.read(bytes)) > 0) {
				baos.write(bytes, 0, readSize);
			}
			is.close();
			
			JSONObject answer = JSON.parseObject(baos.toString("UTF-8"));
			if (answer == null || answer.getInteger("result") == null) {
				throw new Exception("sms answer without result: " + baos.toString("UTF-8"));
			}
			
			SmsMultiSenderResult result = new SmsMultiSenderResult();
			// Only "result" is copied into the answer. The SDK's result also fills the error
			// message, ext and per-number details.
			result.result = answer.getIntValue("result");
			return result;
		} finally {
			conn.disconnect();
		}
	}
}
