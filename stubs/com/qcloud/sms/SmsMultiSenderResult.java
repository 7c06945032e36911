/*
 * STAND-IN: part of the small replacement of the qcloud SMS SDK described in SmsMultiSender.java
 * (the real SDK is served by no registry reachable here).
 */
package com.qcloud.sms;

/**
 * Answer to a multi-send: the "result" of the JSON answer.
 */
public class SmsMultiSenderResult {
	/**
	 * Result code of the answer
	 */
	public int result;
	
	@Override
	public String toString() {
		// Only result exists here, unlike the SDK's result.
		return "SmsMultiSenderResult{result=" + result + "}";
	}
}
