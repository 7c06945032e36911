package org.zalvilor.net.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import org.zalvilor.log.HawkLog;
import org.zalvilor.net.handler.HawkIoDecoder;
import org.zalvilor.net.handler.HawkIoEncoder;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.os.HawkException;

/**
 * Client connection to a protocol server, in the server's wire format.
 * 
 * Built on a shared Bootstrap (its group, channel class and options); init clones it and
 * connects. The pipeline is encoder, decoder, IdleStateHandler (writer idle), HawkClientIoHandler,
 * HawkClientHeartbeatHandler: the one order in which the client handlers work, since
 * HawkClientIoHandler does not pass channelActive on and HawkClientHeartbeatHandler does not
 * pass channelInactive on.
 * 
 * Subclasses override the hooks; they run on the channel's event loop.
 */
public class HawkClientSession {
	/**
	 * Shared bootstrap
	 */
	protected Bootstrap bootstrap;
	/**
	 * Connection channel
	 */
	protected Channel channel;
	
	public HawkClientSession(Bootstrap bootstrap) {
		this.bootstrap = bootstrap;
	}
	
	/**
	 * Connects and waits until the connection is made or fails.
	 * 
	 * @param host
	 * @param port
	 * @param connectTimeout connect timeout in ms
	 * @param idleTimeout writer idle time in ms after which onSessionHeartbeat runs (0: never)
	 * @return
	 */
	public boolean init(String host, int port, int connectTimeout, final int idleTimeout) {
		try {
			// The shared bootstrap is cloned so this session's timeout and handler do not change
			// it for other sessions.
			Bootstrap clientStrap = bootstrap.clone();
			clientStrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout);
			clientStrap.handler(new ChannelInitializer<Channel>() {
				@Override
				protected void initChannel(Channel ch) throws Exception {
					// Set before the connect completes, so the session is active in onSessionOpened.
					channel = ch;
					ChannelPipeline pipeline = ch.pipeline();
					pipeline.addLast("encoder", new HawkIoEncoder());
					pipeline.addLast("decoder", new HawkIoDecoder());
					// An idleTimeout of 0 disables writer-idle events, so onSessionHeartbeat never
					// fires.
					pipeline.addLast("idle", new IdleStateHandler(0, idleTimeout, 0, TimeUnit.MILLISECONDS));
					pipeline.addLast("handler", new HawkClientIoHandler(HawkClientSession.this));
					pipeline.addLast("heartbeat", new HawkClientHeartbeatHandler(HawkClientSession.this));
				}
			});
			
			// This blocks the caller for up to about connectTimeout. If it is called from an event
			// loop thread, Netty throws instead, and the catch below returns false.
			ChannelFuture future = clientStrap.connect(host, port).awaitUninterruptibly();
			if (!future.isSuccess()) {
				// String.valueOf makes a null cause log as "null".
				HawkLog.errPrintln("client session connect failed, host: {}, port: {}, cause: {}", host, port, String.valueOf(future.cause()));
				return false;
			}
			
			channel = future.channel();
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		return false;
	}
	
	/**
	 * Whether the connection is open
	 * 
	 * @return
	 */
	public boolean isActive() {
		return channel != null && channel.isActive();
	}
	
	/**
	 * Closes the connection; onSessionClosed follows on the event loop.
	 * 
	 * @return
	 */
	public boolean close() {
		try {
			if (channel != null) {
				channel.close();
				// The field is cleared at once, so isActive and sendProtocol report closed before
				// onSessionClosed runs.
				channel = null;
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		// Always true, even when closing threw.
		return true;
	}
	
	/**
	 * Sends a protocol
	 * 
	 * @param protocol
	 * @return false when the connection is not open
	 */
	public boolean sendProtocol(HawkProtocol protocol) {
		if (!isActive() || protocol == null) {
			return false;
		}
		
		// The write is not awaited. A true result means the protocol was queued, not that it was
		// delivered.
		channel.writeAndFlush(protocol);
		return true;
	}
	
	/**
	 * Connection opened
	 */
	protected void onSessionOpened() {
	}
	
	/**
	 * Nothing written for idleTimeout ms: time for a heartbeat
	 */
	protected void onSessionHeartbeat() {
	}
	
	/**
	 * Protocol received
	 * 
	 * @param protocol
	 */
	protected void onSessionProtocol(HawkProtocol protocol) {
	}
	
	/**
	 * Connection closed
	 */
	protected void onSessionClosed() {
	}
}
