/*
 * Wraps one Netty channel together with the per-connection state: the bound app object, a security
 * object, a protocol order number, a string-keyed user object map, atomic send and receive byte
 * counters, and the last receive time for each protocol type. Outgoing protocols go either as
 * WebSocket frames or as protocol objects handed to the channel pipeline, and in both cases the
 * send counter grows by body size plus a 20-byte header. Incoming protocols reported through
 * onRecvProtocol update the receive counter and the per-type receive time. close drops the
 * channel, so later sends return false. clear drops the bindings and user objects but keeps the
 * counters and receive times.
 */
package org.zalvilor.net.session;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.zalvilor.app.HawkAppObj;
import org.zalvilor.log.HawkLog;
import org.zalvilor.net.handler.HawkIoEncoder;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.net.protocol.HawkProtocolManager;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkTime;
import org.zalvilor.profiler.HawkProfilerAnalyzer;
import org.zalvilor.profiler.HawkSysProfiler;
import org.zalvilor.security.HawkSecurity;

/**
 * 通信会话
 * 
 */
public class HawkSession {
	/**
	 * 通信channel, 用于消息发送
	 */
	protected Channel channel;
	/**
	 * session绑定的上层逻辑对象
	 */
	protected HawkAppObj appObj;
	/**
	 * 协议序号标记
	 */
	protected int protocolOrder;
	/**
	 * 安全类对象
	 */
	protected HawkSecurity security;
	/**
	 * 会话接收数据大小
	 */
	protected AtomicInteger recvSize;
	/**
	 * 会话发送数据大小
	 */
	protected AtomicInteger sendSize;
	/**
	 * 协议接收时间
	 */
	protected Map<Integer, Long> protoTime;
	/**
	 * 用户自定义对象
	 */
	protected Map<String, Object> userObjMap;
	/**
	 * 是否为websocket连接
	 */
	protected boolean websocket = false;
	
	public HawkSession(Channel channel) {
		this.channel = channel;
		this.recvSize = new AtomicInteger();
		this.sendSize = new AtomicInteger();
		this.protoTime = new ConcurrentHashMap<Integer, Long>();
		this.userObjMap = new HashMap<String, Object>();
	}
	
	/**
	 * 检测连接正常可用
	 * 
	 * @return
	 */
	public boolean isActive() {
		// A session whose channel was cleared by close or clear counts as inactive, so no send is
		// attempted on it.
		return channel != null && channel.isActive();
	}
	
	/**
	 * 获取通信channel
	 * 
	 * @return
	 */
	public Channel getChannel() {
		return channel;
	}
	
	/**
	 * 是否是websocket
	 * 
	 * @return
	 */
	public boolean isWebsocket() {
		return websocket;
	}

	/**
	 * 设置是否是websocket
	 * 
	 * @param websocket
	 */
	public void setWebsocket(boolean websocket) {
		this.websocket = websocket;
	}
	
	/**
	 * 获取用户对象
	 * @param key
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T getUserObject(String key) {
		// The cast is unchecked, so a caller asking for the wrong type gets a ClassCastException
		// where it assigns the result, not here.
		return (T) userObjMap.get(key);
	}
	
	/**
	 * 累加接收数据序列化之后的大小
	 * @param size
	 */
	public int addRecvSize(int size) {
		// Returns the running total after the addition, not the amount added.
		return recvSize.addAndGet(size);
	}
	
	/**
	 * 获取接收大小
	 * @return
	 */
	public int getRecvSize() {
		return recvSize.get();
	}
	
	/**
	 * 增加发送数据序列化之后的大小
	 * @param size
	 */
	public int addSendSize(int size) {
		return sendSize.addAndGet(size);
	}
	
	/**
	 * 获取发送大小
	 * @return
	 */
	public int getSendSize() {
		return sendSize.get();
	}
	
	/**
	 * 存储用户对象
	 * @param key
	 * @param userObj
	 */
	public void setUserObject(String key, Object userObj) {
		userObjMap.put(key, userObj);
	}

	/**
	 * 删除一个用户对象
	 * @param key
	 */
	public void clearUserObject(String key) {
		userObjMap.remove(key);
	}
	
	/**
	 * 清空用户对象
	 */
	public void clearUserObject() {
		userObjMap.clear();
	}
	
	/**
	 * 获取session绑定的上层逻辑对象
	 * @return
	 */
	public HawkAppObj getAppObject() {
		return appObj;
	}
	
	/**
	 * 设置session绑定的上层逻辑对象
	 * @param appObject
	 */
	public void setAppObject(HawkAppObj appObject) {
		this.appObj = appObject;
	}
	
	/**
	 * 设置协议序号标记
	 * 
	 * @param protocolOrder
	 */
	public void setProtocolOrder(int protocolOrder) {
		this.protocolOrder = protocolOrder;
	}
	
	/**
	 * 获取协议序号标记
	 * 
	 * @return
	 */
	public int getProtocolOrder() {
		return this.protocolOrder;
	}
	
	/**
	 * get dataSecurity object
	 * 
	 * @return
	 */
	public HawkSecurity getSecurity() {
		return this.security;
	}
	
	/**
	 * set dataSecurity object
	 * 
	 * @param security
	 */
	public void setSecurity(HawkSecurity security) {
		this.security = security;
	}
	
	/**
	 * 获取链接地址
	 * 
	 * @return
	 */
	public String getAddress() {
		if (channel != null) {
			// Formats the remote socket address with toString; once close or clear has run, this
			// returns null instead.
			return channel.remoteAddress().toString();
		}
		return null;
	}
	
	/**
	 * 发送协议message内容
	 * @param protocol
	 */
	public boolean sendProtocol(HawkProtocol protocol) {
		if (!isActive() || protocol == null) {
			return false;
		}
		
		// The session is bound before writing, so encoders and the logging call below can reach it
		// from the protocol.
		protocol.bindSession(this);
		try {
			if (this.isWebsocket()) {
				WebSocketFrame frame = null;
				// Type 0 is sent as a text frame whose content is the raw data bytes with no
				// header; every other type is encoded with its header into a binary frame.
				if (protocol.getType() == 0) {
					frame = new TextWebSocketFrame();
					frame.content().writeBytes(protocol.getData());
				} else {
					frame = new BinaryWebSocketFrame();
					HawkIoEncoder.encodeProtocol(protocol, frame.content());
				}
				channel.writeAndFlush(frame);
			} else {
				// With the void promise no future is returned, so a write that fails later in the
				// pipeline does not reach the catch below.
				channel.writeAndFlush(protocol, channel.voidPromise());
			}
			// 数据大小包含20字节协议头
			addSendSize(protocol.getSize() + 20);
			HawkProfilerAnalyzer.getInstance().addSendProtocolInfo(protocol.getSize() + 20);
			HawkSysProfiler.getInstance().incSendProtoTask(protocol.getType());
			// Runs only after the write call returns without throwing, so a protocol that throws
			// while writing is not logged here.
			HawkProtocolManager.getInstance().logProtocolBuilder(protocol, protocol.getBuilder());
		} catch (Exception e) {
			HawkException.catchException(e);
			if (protocol != null) {
				HawkLog.errPrintln("send protocol failed, protocol: {}", protocol.getType());
			}
			return false;
		}		
		return true;
	}
	
	/**
	 * 发送消息
	 * 
	 * @param message
	 * @return
	 */
	public boolean sendMessage(Object message) {
		if (!isActive() || message == null) {
			return false;
		}
	
		try {
			if (this.isWebsocket()) {
				TextWebSocketFrame frame = new TextWebSocketFrame();
				// Text frames carry UTF-8.
				frame.content().writeBytes(message.toString().getBytes(StandardCharsets.UTF_8));
				channel.writeAndFlush(frame);
			} else {
				// Outside WebSocket the object is written as it is, and turning it into bytes is
				// left to the channel pipeline.
				channel.writeAndFlush(message);
			}
		} catch (Exception e) {
			HawkException.catchException(e);
			HawkLog.errPrintln("send message failed");
			return false;
		}		
		return true;
	}
	
	/**
	 * 协议接收处理
	 * @param protocol
	 */
	public void onRecvProtocol(HawkProtocol protocol) {
		if (protoTime != null) {
			// Keeps only the latest time for each type; a repeat of the same type overwrites the
			// earlier entry.
			protoTime.put(protocol.getType(), HawkTime.getMillisecond());
		}
		
		// Counts the same 20-byte header as sendProtocol, so both totals measure frame size.
		addRecvSize(protocol.getSize() + 20);
		HawkProfilerAnalyzer.getInstance().addRecProtocolInfo(protocol.getSize() + 20);
	}

	/**
	 * 获取协议最新一个接收时间
	 * @param type
	 * @return
	 */
	public long getLatestProtoTime(int type) {
		Long latestTime = protoTime.get(type);
		// A type that has never been received gives 0.
		return latestTime != null ? latestTime : 0;
	}
	
	/**
	 * 关闭session
	 * 
	 * @return
	 */
	public boolean close() {
		try {
			if (channel != null) {
					channel.close();
				// Nulling the channel makes isActive false, and a second close does nothing.
				channel = null;
			}
		} catch (Exception e) {
			HawkException.catchException(e);			
		}		
		return true;
	}
	
	/**
	 * 清理不必要的数据
	 */
	public void clear() {
		// Unlike close, this does not close the channel, and it leaves the byte counters and
		// receive times as they are.
		this.channel = null;
		this.appObj = null;
		this.security = null;
		this.protocolOrder = 0;
		userObjMap.clear();
	}
}
