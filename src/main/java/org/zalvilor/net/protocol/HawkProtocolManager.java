package org.zalvilor.net.protocol;

import org.zalvilor.log.HawkLog;

/**
 * Protocol settings shared by the codecs.
 */
public class HawkProtocolManager {
	/**
	 * Identify written before each frame header; a negative value (the default) means the
	 * netty frames carry no identify. HawkProtocolCodec always writes it.
	 */
	private volatile int protocolIdentify = -1;
	/**
	 * Unique instance
	 */
	private static HawkProtocolManager instance = null;
	
	/**
	 * Lazy creation without locking, as the other managers do.
	 */
	public static HawkProtocolManager getInstance() {
		if (instance == null) {
			instance = new HawkProtocolManager();
		}
		return instance;
	}
	
	private HawkProtocolManager() {
	}
	
	/**
	 * Protocol identify
	 * 
	 * @return
	 */
	public int getProtocolIdentify() {
		// Volatile, so a value set at startup is seen by the io threads that read it.
		return protocolIdentify;
	}
	
	/**
	 * Sets the protocol identify (negative: none)
	 * 
	 * @param protocolIdentify
	 */
	public void setProtocolIdentify(int protocolIdentify) {
		this.protocolIdentify = protocolIdentify;
	}
	
	/**
	 * Logs the message builder of a sent protocol at debug level; protocols without a
	 * builder are skipped.
	 * 
	 * @param protocol
	 * @param builder
	 */
	public void logProtocolBuilder(HawkProtocol protocol, Object builder) {
		// HawkProtocol.getBuilder always returns null, so callers that pass it log nothing here.
		if (protocol == null || builder == null) {
			return;
		}
		
		HawkLog.debugPrintln("send protocol: {}, builder: {}", protocol.getType(), builder);
	}
}
