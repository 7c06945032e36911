package org.zalvilor.net.client;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * Only WRITER_IDLE sends a heartbeat. Other idle states are dropped here, and only non-idle events
 * are passed on; the close is passed on too.
 */
public class HawkClientHeartbeatHandler extends ChannelDuplexHandler {
	private HawkClientSession session;
	
	public HawkClientHeartbeatHandler(HawkClientSession session) {
		this.session = session;
	}
	
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.WRITER_IDLE && session != null) {
            	session.onSessionHeartbeat();
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if (session != null) {
			// Clearing the reference stops any idle event arriving after close from sending
			// heartbeats.
			session = null;
		}
		super.channelInactive(ctx);
	}

}
