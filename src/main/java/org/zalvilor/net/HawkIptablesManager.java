package org.zalvilor.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ip过滤管理器
 */
public class HawkIptablesManager {

	/**
	 * Iptables用途
	 */
	public static class Usage {
		public static int WHITE = 1;
		public static int BLACK = 2;
	}
	
	/**
	 * 使用类别
	 */
	private int ipUsage = 0;
	/**
	 * 白名单
	 */
	private Map<String, String> whiteIptables = new ConcurrentHashMap<String, String>();
	/**
	 * 黑名单
	 */
	private Map<String, String> blackIptables = new ConcurrentHashMap<String, String>();
	/**
	 * 唯一实例
	 */
	private static HawkIptablesManager instance = null;
	
	public static HawkIptablesManager getInstance() {
		if (instance == null) {
			instance = new HawkIptablesManager();
		}
		return instance;
	}
	
	private HawkIptablesManager() {
	}
	
	public int getIpUsage() {
		return ipUsage;
	}
	
	/**
	 * 使用类别
	 * @param ipUsage
	 */
	public void setIpUsage(int ipUsage) {
		// Stored as given; nothing here checks it against Usage, and neither check method reads
		// it.
		this.ipUsage = ipUsage;
	}

	public void addWhiteIp(String ip) {
		whiteIptables.put(ip, ip);
	}
	
	public void removeWhiteIp(String ip) {
		whiteIptables.remove(ip);
	}
	
	public void clearWhiteIp() {
		whiteIptables.clear();
	}

	public void addBlackIp(String ip) {
		blackIptables.put(ip, ip);
	}
	
	public void removeBlackIp(String ip) {
		blackIptables.remove(ip);
	}

	public void clearBlackIp() {
		blackIptables.clear();
	}
	
	/**
	 * 检查白名单
	 * 
	 * @param ip
	 * @return
	 */
	public boolean checkWhiteIptables(String ip) {
		if (whiteIptables.size() <= 0) {
			return true;
		}
		
		if (whiteIptables.containsKey(ip)) {
			return true;
		}
		
		// 本地IP不受限制
		if ("127.0.0.1".equals(ip)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 检查黑名单
	 * @param ip
	 * @return
	 */
	public boolean checkBlackIptables(String ip) {
		// 本地IP不受限制
		if ("127.0.0.1".equals(ip)) {
			return false;
		}
		
		// Only exact string matches count; there is no range or mask handling.
		return blackIptables.containsKey(ip);
	}
	
}
