/*
 * Handles read-idle timeouts: READER_IDLE goes to the app's onSessionIdle, or, when no app
 * instance exists, the channel is logged and closed. Writer and all-idle events stop here, and
 * only events that are not idle events are passed along the pipeline.
 */
package org.zalvilor.net.handler;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.zalvilor.app.HawkApp;
import org.zalvilor.log.HawkLog;

public class HawkIoHeartbeatHandler extends ChannelDuplexHandler {
	
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.READER_IDLE) {
            	HawkApp app = HawkApp.getInstance();
            	if (app != null) {                	
            		app.onSessionIdle(ctx);
            	} else {
            		HawkLog.logPrintln("session closed by idle timeout, addr: {}", ctx.channel().remoteAddress());
                    ctx.channel().close();
            	}
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
	}
	
}
