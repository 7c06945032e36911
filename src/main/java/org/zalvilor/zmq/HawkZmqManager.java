package org.zalvilor.zmq;

import java.nio.channels.Selector;

import org.zeromq.ZMQ;

/**
 * Zmq manager: owns the zmq context and creates the sockets
 */
public class HawkZmqManager {
	/**
	 * Zmq context, made on first use
	 */
	private ZMQ.Context zmqContext;
	/**
	 * Poll selector of each thread: jeromq fails when one selector is polled from several threads
	 */
	private ThreadLocal<Selector> threadSelector;
	/**
	 * Global instance
	 */
	private static HawkZmqManager instance;
	
	/**
	 * Lazy creation without locking, like the other managers
	 */
	public static HawkZmqManager getInstance() {
		if (instance == null) {
			instance = new HawkZmqManager();
		}
		return instance;
	}
	
	/**
	 * Constructor
	 */
	private HawkZmqManager() {
		threadSelector = new ThreadLocal<Selector>();
	}
	
	/**
	 * Zmq context with one io thread, made on first use
	 * 
	 * @return
	 */
	private synchronized ZMQ.Context getContext() {
		// synchronized so concurrent createZmq and getSelector calls make only one context.
		if (zmqContext == null) {
			// One I/O thread for all sockets.
			zmqContext = ZMQ.context(1);
		}
		return zmqContext;
	}
	
	/**
	 * Poll selector of the calling thread, made on its first poll
	 * 
	 * @return
	 */
	public Selector getSelector() {
		// One selector per thread; nothing in this class closes it.
		Selector selector = threadSelector.get();
		if (selector == null) {
			selector = getContext().selector();
			threadSelector.set(selector);
		}
		return selector;
	}
	
	/**
	 * Creates a zmq socket
	 * 
	 * @param type socket type (ZMQ constants: 5 dealer, 6 router)
	 * @return
	 */
	public HawkZmq createZmq(int type) {
		// All sockets share one context, which the inproc monitor endpoints need.
		return new HawkZmq(getContext(), type);
	}
	
	/**
	 * Closes a zmq socket created here
	 * 
	 * @param zmq
	 */
	public void closeZmq(HawkZmq zmq) {
		zmq.close();
	}
}
