package org.zalvilor.rpc;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.log.HawkLog;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.os.HawkException;
import org.zalvilor.util.HawkClassScaner;
import org.zalvilor.zmq.HawkZmq;
import org.zalvilor.zmq.HawkZmqManager;
import org.zalvilor.zmq.HawkZmqProxy;
import org.zeromq.ZMQ;

/**
 * Rpc server: a router socket takes the client requests on the server port, a dealer socket on
 * tcp://127.0.0.1:workerPort hands them to the worker threads, and a proxy thread pumps both
 * ways between them. Each request is answered by the HawkRpcHandler declared for its protocol
 * type.
 */
public class HawkRpcServer implements Runnable {
	/**
	 * Handlers by protocol type
	 */
	private Map<Integer, HawkRpcHandler> rpcHandlers;
	/**
	 * Router socket for the clients
	 */
	private HawkZmq frontend;
	/**
	 * Dealer socket for the workers
	 */
	private HawkZmq backend;
	/**
	 * Proxy between frontend and backend
	 */
	private HawkZmqProxy zmqProxy;
	/**
	 * Worker threads
	 */
	private List<HawkRpcWorker> rpcWorkers;
	/**
	 * Proxy thread
	 */
	private Thread thread;
	/**
	 * Running flag
	 */
	private volatile boolean running;
	
	/**
	 * Constructor
	 */
	public HawkRpcServer() {
		rpcHandlers = new ConcurrentHashMap<Integer, HawkRpcHandler>();
		rpcWorkers = new LinkedList<HawkRpcWorker>();
	}
	
	/**
	 * Starts the server
	 * 
	 * @param port client port, bound on every interface
	 * @param workerPort worker port, bound on 127.0.0.1
	 * @param workerCount number of worker threads
	 * @param handlerPackage package scanned for @HawkRpcHandler.Declare handlers
	 * @return
	 */
	public boolean init(int port, int workerPort, int workerCount, String handlerPackage) {
		// handlers
		List<Class<?>> handlerClasses = HawkClassScaner.scanClassesFilter(handlerPackage, HawkRpcHandler.Declare.class);
		// A handler that fails to be created is logged and skipped; the others still register.
		for (Class<?> handlerClass : handlerClasses) {
			try {
				HawkRpcHandler.Declare declare = handlerClass.getAnnotation(HawkRpcHandler.Declare.class);
				// A second handler with the same id replaces the earlier one.
				rpcHandlers.put(declare.id(), (HawkRpcHandler) handlerClass.newInstance());
				HawkLog.logPrintln("rpc server register handler, id: {}, handler: {}", declare.id(), handlerClass.getName());
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
		
		// 6: router type
		frontend = HawkZmqManager.getInstance().createZmq(ZMQ.ROUTER);
		String frontendAddr = "tcp://*:" + port;
		// close() releases what has been created so far.
		if (!frontend.bind(frontendAddr)) {
			HawkLog.errPrintln("rpc server bind failed, addr: {}", frontendAddr);
			close();
			return false;
		}
		
		// 5: dealer type
		backend = HawkZmqManager.getInstance().createZmq(ZMQ.DEALER);
		String backendAddr = "tcp://127.0.0.1:" + workerPort;
		if (!backend.bind(backendAddr)) {
			HawkLog.errPrintln("rpc server bind failed, addr: {}", backendAddr);
			close();
			return false;
		}
		
		zmqProxy = new HawkZmqProxy(frontend, backend, true);
		// Set before the thread starts; otherwise run() could see false and return at once.
		running = true;
		thread = new Thread(this, "RpcServer-" + port);
		// As a daemon, this thread does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		
		// Workers are created after the backend is bound and the proxy thread is running.
		for (int i = 0; i < workerCount; i++) {
			HawkRpcWorker rpcWorker = new HawkRpcWorker();
			// listed first, so close() also releases the socket of a worker that failed to connect
			rpcWorkers.add(rpcWorker);
			if (!rpcWorker.init(this, workerPort)) {
				close();
				return false;
			}
		}
		
		HawkLog.logPrintln("rpc server init success, addr: {}, worker addr: {}, workers: {}", frontendAddr, backendAddr, workerCount);
		return true;
	}
	
	/**
	 * Proxy thread: forwards requests to the workers and responses to the clients
	 */
	@Override
	public void run() {
		// running is checked between proxy updates, so close() waits at most for the update in
		// progress.
		while (running) {
			try {
				zmqProxy.update(50);
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
	}
	
	/**
	 * Answers a request, called on a worker thread
	 * 
	 * @param request
	 * @return null when no handler is declared for its type (no response is sent)
	 */
	public HawkProtocol onRequest(HawkProtocol request) {
		HawkRpcHandler rpcHandler = rpcHandlers.get(request.getType());
		if (rpcHandler == null) {
			HawkLog.errPrintln("rpc handler not found, type: {}", request.getType());
			return null;
		}
		// The handler may also return null, and then no response is sent.
		return rpcHandler.onRequest(request);
	}
	
	/**
	 * Stops the proxy thread and the workers and closes the sockets
	 */
	public void close() {
		// The proxy thread is joined before the sockets are closed, so it never uses a closed
		// socket.
		running = false;
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				HawkException.catchException(e);
			}
			thread = null;
		}
		
		// Workers close before the sockets they are connected to.
		for (HawkRpcWorker rpcWorker : rpcWorkers) {
			rpcWorker.close();
		}
		rpcWorkers.clear();
		
		if (frontend != null) {
			HawkZmqManager.getInstance().closeZmq(frontend);
			frontend = null;
		}
		if (backend != null) {
			HawkZmqManager.getInstance().closeZmq(backend);
			backend = null;
		}
		zmqProxy = null;
		
		HawkLog.logPrintln("rpc server closed");
	}
}
