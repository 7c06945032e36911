/*
 * Runs one RPC worker thread that connects a DEALER socket to a local port and serves requests
 * until stopped. Each request arrives as an identity frame followed by a protocol frame. The
 * worker hands the protocol to the server and sends the response back with the same identity frame
 * first. The running flag, written by close and read by the loop, is the only stop signal the two
 * threads share.
 */
package org.zalvilor.rpc;

import org.zalvilor.log.HawkLog;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.zmq.HawkZmq;
import org.zalvilor.zmq.HawkZmqManager;
import org.zeromq.ZMQ;

/**
 * rpc工作线程
 */
class HawkRpcWorker implements Runnable {
	// 协议处理句柄
	private HawkRpcServer server;
	// 工作线程Zmq
	private HawkZmq worker;
	// 工作线程
	private Thread thread;
	// 运行标识
	volatile boolean running;
	
	/**
	 * 初始化工作线程
	 */
	protected boolean init(HawkRpcServer server, int workerPort) {
		this.server = server;
		// 5: dealer类型
		worker = HawkZmqManager.getInstance().createZmq(ZMQ.DEALER);
		String zmqId = HawkOSOperator.randomUUID();
		worker.setIdentity(zmqId.getBytes());
		// Connects over loopback only, so the worker port must be bound on the same host.
		String dealerAddr = "tcp://127.0.0.1:" + workerPort;
		if (!worker.connect(dealerAddr)) {
			HawkLog.errPrintln("init rpc worker failed, addr: {}", dealerAddr);
			HawkZmqManager.getInstance().closeZmq(worker);
			worker = null;
			return false;
		}
		
		running = true;
		thread = new Thread(this, "RpcWorker-" + zmqId);
		// A daemon thread does not keep the JVM alive if close is never called.
		thread.setDaemon(true);
		thread.start();
		
		HawkLog.logPrintln("rpc worker init success, identity: {}, addr: {}", zmqId, dealerAddr);
		return true;
	}
	
	/**
	 * rpc worker关闭
	 */
	protected void close() {
		running = false;
		
		// 等待线程关闭
		HawkOSOperator.osSleep(1000L);
		if (worker != null) {
			HawkZmqManager.getInstance().closeZmq(worker);
		}
	}
	
	@Override
	public void run() {
		while (running) {
			try {
				// 1: 等待可读事件
				if (worker.pollEvent(ZMQ.Poller.POLLIN, 50) <= 0) {
					// The 50 ms poll bounds how long a stop request goes unnoticed.
					continue;
				}
				
				byte[] identity = worker.recv(0);
				if (identity == null || identity.length <= 0 || !worker.hasReceiveMore()) {
					// Messages without a non-empty identity frame followed by more frames are
					// skipped, because a reply could not be routed back.
					continue;
				}
				
				// 接收请求协议
				HawkProtocol request = worker.recvProtocol(0);
				if (request == null) {
					continue;
				}
				
				HawkProtocol response = null;
				try {
					response = server.onRequest(request);
				} catch (Exception e) {
					HawkException.catchException(e);
				}
				
				// A null response, whether returned by the handler or left after a caught
				// exception, sends nothing back, so the client's doRequest times out and returns
				// null.
				if (response != null) {
					// 2: 后续还有数据帧
					worker.send(identity, ZMQ.SNDMORE);
					worker.sendProtocol(response, 0);
				} else {
					HawkLog.errPrintln("rpc request response failed, request: {}", request);
				}
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
	}
}
