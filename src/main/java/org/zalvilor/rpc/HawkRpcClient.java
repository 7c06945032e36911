/*
 * Provides a blocking request/reply client over a ZeroMQ DEALER socket that has a socket monitor
 * attached. init must run first: it connects, then waits briefly for a monitor event. updateState
 * turns monitor events into the connected flag, which doRequest checks before it sends. doRequest
 * is synchronized, so callers take turns on the single socket.
 */
package org.zalvilor.rpc;

import org.zalvilor.log.HawkLog;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.zmq.HawkZmq;
import org.zalvilor.zmq.HawkZmqManager;
import org.zeromq.ZMQ;

public class HawkRpcClient {
	// zmq请求客户端
	private HawkZmq reqZmq;
	// rpc服务器地址
	private String svrAddr;
	// 网络连接标识
	private boolean connected;
	
	/**
	 * 初始化
	 */
	public boolean init(String addr, String identity) {
		// 5: dealer类型, 2047: 监听全部事件
		reqZmq = HawkZmqManager.getInstance().createZmq(ZMQ.DEALER);
		reqZmq.startMonitor(2047);
		if (HawkOSOperator.isEmptyString(identity)) {
			// An empty identity is replaced by a random UUID, so the socket always has a non-empty
			// routing identity.
			identity = HawkOSOperator.randomUUID();
		}
		reqZmq.setIdentity(identity.getBytes());
		svrAddr = addr;
		if (!reqZmq.connect(svrAddr)) {
			HawkLog.errPrintln("rpc client connect failed, identity: {}, addr: {}", identity, svrAddr);
			HawkZmqManager.getInstance().closeZmq(reqZmq);
			reqZmq = null;
			return false;
		}
		
		HawkLog.logPrintln("rpc client init success, identity: {}, addr: {}", identity, svrAddr);
		// Waits up to 2000 ms for one monitor event so that connected can already be true when
		// init returns; init still returns true if no event arrives.
		updateState(2000);
		return true;
	}
	
	/**
	 * 更新状态
	 */
	private boolean updateState(int timeout) {
		if (reqZmq == null) {
			return false;
		}
		// Reads at most one monitor event per call. A false result means there is no socket or no
		// event arrived within timeout, and connected is left unchanged.
		HawkZmq.MonitorEvent monitorEvent = reqZmq.updateMonitor(timeout);
		if (monitorEvent == null) {
			return false;
		}
		
		HawkLog.logPrintln("rpc server router event, event: {}, value: {}, addr: {}", monitorEvent.event, monitorEvent.value, monitorEvent.addr);
		int event = monitorEvent.event;
		// 1: 连接事件, 0x200: 断开事件
		if ((event & ZMQ.EVENT_CONNECTED) > 0) {
			connected = true;
			HawkLog.logPrintln("rpc client connected, addr: {}", svrAddr);
		} else if ((event & ZMQ.EVENT_DISCONNECTED) > 0) {
			connected = false;
			HawkLog.logPrintln("rpc client disconnected, addr: {}", svrAddr);
		}
		
		return true;
	}
	
	/**
	 * 判断zmq连接状态
	 */
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * 阻塞式请求
	 */
	public synchronized HawkProtocol doRequest(HawkProtocol request, int timeout) {
		// A zero timeout only drains a pending monitor event without blocking. After a failed
		// init, reqZmq is null and connected stays false, so this returns null before the socket
		// is used.
		updateState(0);
		if (!connected) {
			return null;
		}

		// 丢弃此前超时请求迟到的应答, 1: 不等待
		while (reqZmq.recv(ZMQ.DONTWAIT) != null) {
		}

		// 1: 等待可读事件, 超时无应答返回null
		if (!reqZmq.sendProtocol(request, 0) || reqZmq.pollEvent(ZMQ.Poller.POLLIN, timeout) <= 0) {
			// A failed send and a missing reply within timeout ms both return null, so the caller
			// cannot tell them apart.
			return null;
		}
		
		return reqZmq.recvProtocol(0);
	}
}
