/*
 * Server-side inbound handler that gives each accepted channel a HawkSession. Activation screens
 * the address against the white and black lists and the connect speed, then creates the session
 * and asks the app to accept it. Each read binds the protocol to the session, runs the session's
 * security check, and passes it first to the session and then to the app. Inactivity tells the
 * app, then clears and drops the session.
 */
package org.zalvilor.net.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;

import org.zalvilor.app.HawkApp;
import org.zalvilor.log.HawkLog;
import org.zalvilor.net.HawkIptablesManager;
import org.zalvilor.net.HawkNetworkManager;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.net.session.HawkSession;
import org.zalvilor.os.HawkException;
import org.zalvilor.security.HawkSecurity;

public class HawkIoHandler extends ChannelInboundHandlerAdapter {
	
	protected HawkSession session;
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		try {
			// A refused address is closed here; a failed speed check only returns, leaving the
			// session null so every later read is dropped.
			if (!checkIptables(ctx)) {
				ctx.close();
				return;
			}
			
			if (!HawkNetworkManager.getInstance().checkConnectSpeed(ctx.channel())) {
				return;
			}
			
			session = new HawkSession(ctx.channel());			
			// The session field is already set, so a rejected session still sees reads and close;
			// only the log and the forwarded event are skipped.
			if (!HawkApp.getInstance().onSessionOpened(session)) {
				return;
			}
			
			HawkLog.logPrintln("session opened: {}", session.getAddress());
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		// Also reached after a caught exception, so the activation event still moves on down the
		// pipeline.
		super.channelActive(ctx);
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		try {
			if (session != null) {
				HawkApp.getInstance().onSessionClosed(session);
				HawkLog.logPrintln("session closed: {}", session.getAddress());
				session.clear();
				// Nulling the field makes a repeated inactive event do nothing and drops any read
				// that arrives afterwards.
				session = null;
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		super.channelInactive(ctx);
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (session == null) {
			return;
		}
		
		if (!(msg instanceof HawkProtocol)) {
			throw new HawkException("unknown protocol object type");
		}

		try {
			HawkProtocol protocol = (HawkProtocol) msg;
			protocol.bindSession(session);
			
			HawkSecurity security = session.getSecurity();
			// A failed security update closes the channel before the protocol reaches the session
			// or the app.
			if (security != null && !security.update(session, protocol)) {
				HawkLog.logPrintln("session security check closed, ipaddr: {}, protocol: {}", session.getAddress(), protocol.getType());
				ctx.close();
				return;
			}
			
			session.onRecvProtocol(protocol);
			HawkApp.getInstance().onSessionProtocol(session, protocol);
		} catch (Exception e) {
			HawkException.catchException(e);
			// Rethrown so Netty sends it on to exceptionCaught, which closes the channel.
			throw e;
		}
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		ctx.close();
	}
	
	public static boolean checkIptables(ChannelHandlerContext ctx) {
		try {
			String ipaddr = "0.0.0.0";
			try {
				ipaddr = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
			} catch (Exception e) {
				HawkException.catchException(e);
			}
			
			int ipUsage = HawkIptablesManager.getInstance().getIpUsage();
			// The white list is checked first: an address missing from an enabled white list is
			// refused before the black list is looked at. Any refusal protocol from the app is
			// written before the caller closes the channel.
			if ((ipUsage & HawkIptablesManager.Usage.WHITE) != 0 && !HawkIptablesManager.getInstance().checkWhiteIptables(ipaddr)) {
				HawkLog.logPrintln("session closed by white iptables, ipaddr: {}", ctx.channel().remoteAddress());
				HawkProtocol protocol = HawkApp.getInstance().onRefuseByIptables(ipaddr, HawkIptablesManager.Usage.WHITE);
				if (protocol != null) {
					ctx.channel().writeAndFlush(protocol);
				}
				
				return false;
			} else if ((ipUsage & HawkIptablesManager.Usage.BLACK) != 0 && HawkIptablesManager.getInstance().checkBlackIptables(ipaddr)) {
				HawkLog.logPrintln("session closed by black iptables, ipaddr: {}", ctx.channel().remoteAddress());
				HawkProtocol protocol = HawkApp.getInstance().onRefuseByIptables(ipaddr, HawkIptablesManager.Usage.BLACK);
				if (protocol != null) {
					ctx.channel().writeAndFlush(protocol);
				}
				
				return false;
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		return true;
	}
	
}
