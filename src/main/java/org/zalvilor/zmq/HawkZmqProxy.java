/*
 * Forwards messages between two HawkZmq sockets through one reusable buffer. The constructor
 * registers both sockets for read polling. Each update call polls them with the manager's
 * selector, then relays one multipart message, frame by frame, from frontend to backend; when
 * bothway is set, it also relays one from backend to frontend. update returns true only when the
 * poll reported events and every frame was relayed without error.
 */
package org.zalvilor.zmq;

import org.zalvilor.log.HawkLog;
import org.zalvilor.octets.HawkOctetsStream;
import org.zalvilor.os.HawkException;
import org.zeromq.ZMQ;

public class HawkZmqProxy {
	private HawkZmq frontend;
	private HawkZmq backend;
	private boolean bothway;
	/**
	 * Index 0 is the frontend and index 1 the backend; update relies on this order.
	 */
	private ZMQ.PollItem[] pollItems;
	private HawkOctetsStream buffer;
	
	public HawkZmqProxy(HawkZmq frontend, HawkZmq backend, boolean bothway) {
		this.frontend = frontend;
		this.backend = backend;
		this.bothway = bothway;
		this.pollItems = new ZMQ.PollItem[]{new ZMQ.PollItem(frontend.getSocket(),ZMQ.Poller.POLLIN), new ZMQ.PollItem(backend.getSocket(), ZMQ.Poller.POLLIN)};
	}

	public HawkZmq getFrontend() {
		return frontend;
	}

	public HawkZmq getBackend() {
		return backend;
	}
		
	public HawkOctetsStream checkCacheBuffer() {
		// default cache size: 2 MB
		return checkCacheBuffer(2097152);
	}
	
	/**
	 * Creates the buffer lazily and grows it only when buffSize exceeds its capacity, so it never
	 * shrinks; a size of zero or less skips the growth step.
	 */
	public HawkOctetsStream checkCacheBuffer(int buffSize) {
		if (buffer == null) {
			buffer = HawkOctetsStream.create(buffSize, true);
		}
		if(buffSize > 0 && buffer.capacity() < buffSize) {
			buffer.expand(buffSize - buffer.capacity());
		}
		buffer.clear();
		return buffer;
	}
	
	public boolean update(int timeout) {
		if (frontend == null || backend == null) {
			return false;
		}
		try {
			checkCacheBuffer();
			// With a count of 1 only the frontend item is polled, so one-way mode never reads the
			// backend.
			int events = ZMQ.poll(HawkZmqManager.getInstance().getSelector(), pollItems, bothway ? 2 : 1, timeout);
			if (events <= 0) {
				if (events < 0) {
					HawkLog.errPrintln("zmqproxy poll event error");
				}
				return false;
			}
			
			if ((pollItems[0].readyOps() & ZMQ.Poller.POLLIN) != 0) {
				while (true) {
					buffer.clear();
					if (frontend.recv(buffer.getBuffer(), 0) < 0) {
						HawkLog.errPrintln("zmqproxy frontend recv error");
						return false;
					}
					// The more-frames flag is read after each frame and passed on as SNDMORE, so
					// the receiver gets the whole multipart message intact.
					boolean recvMore = frontend.hasReceiveMore();
					if (!backend.send(buffer.getBuffer(), recvMore ? ZMQ.SNDMORE : 0)) {
						HawkLog.errPrintln("zmqproxy backend send error");
						return false;
					}
					if(!recvMore) {
						break;
					}
				}
			}
			if (bothway && (pollItems[1].readyOps() & ZMQ.Poller.POLLIN) != 0) {
				while (true) {
					buffer.clear();
					if (backend.recv(buffer.getBuffer(), 0) < 0) {
						HawkLog.errPrintln("zmqproxy backend recv error");
						return false;
					}
					boolean recvMore = backend.hasReceiveMore();
					if (!frontend.send(buffer.getBuffer(), recvMore ? ZMQ.SNDMORE : 0)) {
						HawkLog.errPrintln("zmqproxy frontend send error");
						return false;
					}
					if(!recvMore) {
						break;
					}
				}
			}
			return true;
		}catch(Exception e) {
			HawkException.catchException(e);
		}
		// Reached only after an exception, which is handed to HawkException.
		return false;		
	}
}
