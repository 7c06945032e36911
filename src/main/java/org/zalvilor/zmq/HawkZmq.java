package org.zalvilor.zmq;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.zalvilor.log.HawkLog;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.net.protocol.HawkProtocolCodec;
import org.zalvilor.octets.HawkOctetsStream;
import org.zalvilor.os.HawkException;
import org.zeromq.ZMQ;

/**
 * One zmq socket, used by one thread at a time
 */
public class HawkZmq {
	/**
	 * Socket event reported by the monitor
	 */
	public static class MonitorEvent {
		/**
		 * Event type (ZMQ.EVENT_*; 1 connected, 0x200 disconnected)
		 */
		public int event;
		/**
		 * Event value (jeromq gives an Object)
		 */
		public Object value;
		/**
		 * Endpoint address
		 */
		public String addr;
	}
	
	/**
	 * Initial size of the protocol cache stream, which grows when needed
	 */
	private static final int CACHE_BUFFER_SIZE = 64 * 1024;
	/**
	 * Counter making the monitor endpoints unique
	 */
	private static final AtomicInteger monitorSeq = new AtomicInteger();
	
	/**
	 * Zmq context
	 */
	private ZMQ.Context context;
	/**
	 * Zmq socket
	 */
	private ZMQ.Socket socket;
	/**
	 * Pair socket receiving the monitor events
	 */
	private ZMQ.Socket monitorSocket;
	/**
	 * Stream that protocols are encoded into and decoded from
	 */
	private HawkOctetsStream cacheBuffer;
	
	/**
	 * Constructor, see HawkZmqManager.createZmq
	 * 
	 * @param context
	 * @param type
	 */
	HawkZmq(ZMQ.Context context, int type) {
		this.context = context;
		// The socket belongs to this wrapper and is released only by close.
		this.socket = context.socket(type);
	}
	
	/**
	 * The wrapped socket
	 * 
	 * @return
	 */
	public ZMQ.Socket getSocket() {
		return socket;
	}
	
	/**
	 * Sets the socket identity (before connect or bind)
	 * 
	 * @param identity
	 * @return
	 */
	public boolean setIdentity(byte[] identity) {
		return socket.setIdentity(identity);
	}
	
	/**
	 * Connects to an address
	 * 
	 * @param addr
	 * @return
	 */
	public boolean connect(String addr) {
		try {
			return socket.connect(addr);
		} catch (Exception e) {
			HawkException.catchException(e, addr);
		}
		return false;
	}
	
	/**
	 * Binds an address
	 * 
	 * @param addr
	 * @return
	 */
	public boolean bind(String addr) {
		try {
			return socket.bind(addr);
		} catch (Exception e) {
			HawkException.catchException(e, addr);
		}
		return false;
	}
	
	/**
	 * Starts reporting socket events to a pair socket, read through updateMonitor
	 * 
	 * @param eventMask ZMQ.EVENT_* bits (2047: all)
	 * @return
	 */
	public boolean startMonitor(int eventMask) {
		// inproc endpoints must be unique within the context. The sequence gives each monitored
		// socket its own address.
		String monitorAddr = "inproc://hawk.zmq.monitor." + monitorSeq.incrementAndGet();
		if (!socket.monitor(monitorAddr, eventMask)) {
			HawkLog.errPrintln("zmq start monitor failed, addr: {}", monitorAddr);
			return false;
		}
		
		// The PAIR socket connects to the endpoint the monitor publishes on; events are read from
		// it.
		monitorSocket = context.socket(ZMQ.PAIR);
		return monitorSocket.connect(monitorAddr);
	}
	
	/**
	 * Reads the queued monitor events, waiting up to timeout ms for one.
	 * Stops at the first connect or disconnect event and returns it; otherwise drains the queue
	 * and returns the last event read, or null when there was none.
	 * 
	 * @param timeout
	 * @return
	 */
	public MonitorEvent updateMonitor(int timeout) {
		if (monitorSocket == null) {
			return null;
		}
		
		MonitorEvent monitorEvent = null;
		// The deadline is fixed once, so timeout bounds the whole call, not each poll.
		long deadline = System.currentTimeMillis() + timeout;
		while (true) {
			// DONTWAIT returns null at once on an empty queue; the poll below then waits for the
			// remaining time.
			ZMQ.Event event = ZMQ.Event.recv(monitorSocket, ZMQ.DONTWAIT);
			if (event == null) {
				long waitTime = deadline - System.currentTimeMillis();
				// With timeout 0 or less, only events already queued are read.
				if (waitTime <= 0 || poll(monitorSocket, ZMQ.Poller.POLLIN, waitTime) <= 0) {
					break;
				}
				continue;
			}
			
			monitorEvent = new MonitorEvent();
			monitorEvent.event = event.getEvent();
			monitorEvent.value = event.getValue();
			monitorEvent.addr = event.getAddress();
			// Connect and disconnect return at once and later events stay queued for the next
			// call. Other events are overwritten by the next one read.
			if (monitorEvent.event == ZMQ.EVENT_CONNECTED || monitorEvent.event == ZMQ.EVENT_DISCONNECTED) {
				break;
			}
		}
		return monitorEvent;
	}
	
	/**
	 * Waits up to timeout ms for the given events (1: readable)
	 * 
	 * @param events ZMQ.Poller.POLLIN / POLLOUT bits
	 * @param timeout
	 * @return > 0 when ready, 0 on timeout, < 0 on error
	 */
	public int pollEvent(int events, int timeout) {
		return poll(socket, events, timeout);
	}
	
	/**
	 * Polls one socket with the calling thread's selector
	 * 
	 * @param pollSocket
	 * @param events
	 * @param timeout
	 * @return
	 */
	private int poll(ZMQ.Socket pollSocket, int events, long timeout) {
		ZMQ.PollItem[] pollItems = new ZMQ.PollItem[] { new ZMQ.PollItem(pollSocket, events) };
		// Each thread polls with its own selector from the manager.
		return ZMQ.poll(HawkZmqManager.getInstance().getSelector(), pollItems, timeout);
	}
	
	/**
	 * Sends one frame
	 * 
	 * @param bytes
	 * @param flags ZMQ flags (1: dontwait, 2: more frames follow)
	 * @return
	 */
	public boolean send(byte[] bytes, int flags) {
		return socket.send(bytes, flags);
	}
	
	/**
	 * Sends the bytes between position and limit as one frame. The bytes are copied first: jeromq
	 * keeps a reference to a sent buffer, which the caller may refill at once.
	 * 
	 * @param buffer
	 * @param flags
	 * @return
	 */
	public boolean send(ByteBuffer buffer, int flags) {
		byte[] bytes = new byte[buffer.remaining()];
		// get moves the position to the limit, so the buffer reads as consumed afterwards.
		buffer.get(bytes);
		return socket.send(bytes, flags);
	}
	
	/**
	 * Receives one frame
	 * 
	 * @param flags
	 * @return null when there is none
	 */
	public byte[] recv(int flags) {
		return socket.recv(flags);
	}
	
	/**
	 * Receives one frame into the buffer at its position and flips it, so the frame lies between
	 * position and limit
	 * 
	 * @param buffer
	 * @param flags
	 * @return frame size, < 0 when there is none
	 */
	public int recv(ByteBuffer buffer, int flags) {
		int size = socket.recvByteBuffer(buffer, flags);
		if (size >= 0) {
			// flip sets the limit to the end of the written bytes and the position to 0.
			buffer.flip();
		}
		return size;
	}
	
	/**
	 * Whether the last frame received has more frames after it
	 * 
	 * @return
	 */
	public boolean hasReceiveMore() {
		return socket.hasReceiveMore();
	}
	
	/**
	 * The protocol cache stream, cleared
	 * 
	 * @return
	 */
	private HawkOctetsStream clearCacheBuffer() {
		if (cacheBuffer == null) {
			// Made lazily, one per socket and reused for every protocol, which ties it to the
			// one-thread-at-a-time use of this class.
			cacheBuffer = HawkOctetsStream.create(CACHE_BUFFER_SIZE, false);
		}
		// Clearing drops the previous protocol's bytes before encoding or decoding.
		cacheBuffer.clear();
		return cacheBuffer;
	}
	
	/**
	 * Sends a protocol as one frame, encoded by HawkProtocolCodec
	 * 
	 * @param protocol
	 * @param flags
	 * @return
	 */
	public boolean sendProtocol(HawkProtocol protocol, int flags) {
		HawkOctetsStream stream = clearCacheBuffer();
		if (!HawkProtocolCodec.encode(protocol, stream)) {
			return false;
		}
		
		ByteBuffer buffer = stream.getBuffer();
		// flip turns the written bytes into the readable range. send copies them, so the cache can
		// be cleared on the next call.
		buffer.flip();
		return send(buffer, flags);
	}
	
	/**
	 * Receives one frame and decodes it with HawkProtocolCodec
	 * 
	 * @param flags
	 * @return null when there is no frame or it does not decode
	 */
	public HawkProtocol recvProtocol(int flags) {
		byte[] bytes = socket.recv(flags);
		if (bytes == null) {
			return null;
		}
		
		try {
			HawkOctetsStream stream = clearCacheBuffer();
			// The frame is copied in; the stream grows past 64 KB for larger frames.
			stream.pushBytes(bytes);
			// flip so the decoder reads from the first byte.
			stream.getBuffer().flip();
			return HawkProtocolCodec.decode(stream);
		} catch (Exception e) {
			// The frame is already taken from the socket, so one that fails to decode is lost and
			// null is returned.
			HawkException.catchException(e);
		}
		return null;
	}
	
	/**
	 * Closes the socket and its monitor
	 */
	public void close() {
		if (monitorSocket != null) {
			// The monitor is stopped before its PAIR socket is closed, then the socket itself.
			socket.monitor(null, 0);
			monitorSocket.close();
			monitorSocket = null;
		}
		socket.close();
	}
}
