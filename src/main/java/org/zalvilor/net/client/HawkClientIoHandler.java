/*
 * Relays a client channel's life to its HawkClientSession: activation opens the session, each
 * decoded HawkProtocol read is handed to it, and inactivity or an exception closes it once. After
 * close the field is null, so later reads and a second close do nothing.
 */
package org.zalvilor.net.client;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.os.HawkException;

public class HawkClientIoHandler extends ChannelInboundHandlerAdapter {
	private HawkClientSession session;

	public HawkClientIoHandler(HawkClientSession session) {
		this.session = session;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		if (session != null) {
			session.onSessionOpened();
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if (session != null) {
			session.onSessionClosed();
			session = null;
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (session != null) {
			if (!(msg instanceof HawkProtocol)) {
				// Any message other than a decoded HawkProtocol is rejected, but only while a
				// session is still attached.
				throw new HawkException("unknown protocol object type");
			}

			session.onSessionProtocol((HawkProtocol) msg);
		}
	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		super.channelWritabilityChanged(ctx);
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		try {
			// Runs the close path first so the session learns of the failure; an error there is
			// ignored so the cause is still reported.
			channelInactive(ctx);
		} catch (Exception e) {
		}
		HawkException.catchException(cause);
	}

}
