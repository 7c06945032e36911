/*
 * Limits how many packets of each registered protocol type one HawkPPSSecurity instance accepts
 * per second. The static registry maps a protocol id to its per-second limit and is shared by
 * every instance, while protocolStatistics holds this instance's own counters. update is called
 * for each incoming protocol and returns false to refuse it. Unregistered types, a non-positive
 * session PPS setting and any exception all let the packet through.
 */
package org.zalvilor.security;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.log.HawkLog;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.net.session.HawkSession;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkTime;

/**
 * 协议限定流量安全检查，以安全组协议单位
 */
public class HawkPPSSecurity extends HawkSecurity {
	/**
	 * 安全检查协议id， 若为0表示走apppps上限
	 */
	static Map<Integer, Integer> securityProtoIds = new ConcurrentHashMap<>();
	/**
	 * Per protocol id, the seconds value sits in the high 32 bits and the count within that second
	 * in the low 32 bits, so at second 100 the first packet stores (100 << 32) + 1.
	 */
	Map<Integer, Long> protocolStatistics = new HashMap<Integer, Long>();
	
	public static void addSecurityProtoId(int protoId, int pps) {
		securityProtoIds.put(protoId, pps);
	}
	
	public static void clearSecurityProtoId() {
		securityProtoIds.clear();
	}
	
	@Override
	public boolean update(HawkSession session, HawkProtocol protocol) {
		try {
			if (HawkAppCfg.getInstance().getSessionPPS() <= 0 || !securityProtoIds.containsKey(protocol.getType())) {
				return true;
			}
			int pps = securityProtoIds.get(protocol.getType());
			int limit = pps == 0 ? HawkAppCfg.getInstance().getSessionPPS() : pps;
			long seconds = HawkTime.getSeconds();
			// 高32位存秒数，低32位存该秒内的计数
			Long value = protocolStatistics.get(protocol.getType());
			// In a new second the count restarts at 1. With limit 3, packets one to three count 1,
			// 2 and 3 and pass, and the fourth reaches 4 and is refused.
			if (value == null || seconds != (value >> 32)) {
				value = (seconds << 32) + 1;
			} else {
				value += 1;
				if ((value & 0xFFFFFFFFL) > limit) {
					HawkLog.errPrintln("session pps security check failed: {}", protocol.getType());
					return false;
				}
			}
			protocolStatistics.put(protocol.getType(), value);
		}catch (Exception e) {
			HawkException.catchException(e);
		}
		return true;
	}
}
