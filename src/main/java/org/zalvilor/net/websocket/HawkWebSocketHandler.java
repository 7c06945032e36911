package org.zalvilor.net.websocket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;

import org.zalvilor.app.HawkApp;
import org.zalvilor.log.HawkLog;
import org.zalvilor.net.HawkNetworkManager;
import org.zalvilor.net.handler.HawkIoDecoder;
import org.zalvilor.net.handler.HawkIoEncoder;
import org.zalvilor.net.handler.HawkIoHandler;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.net.session.HawkSession;
import org.zalvilor.os.HawkException;
import org.zalvilor.security.HawkSecurity;

/**
 * WebSocket end of the network: the HawkIoHandler of a WebSocket channel.
 * 
 * The first full HTTP request is the handshake; after it the connection is admitted as
 * HawkIoHandler.channelActive does it (iptables, connect speed) and gets a HawkSession marked
 * as websocket. A binary frame carries whole protocol frames (identify, header, body), a text
 * frame is the body of a type-0 protocol. A HawkProtocol written on the channel (the refusal
 * paths do so) goes out as a binary frame holding the encoded frame.
 * 
 * Holds per-channel state, so each channel needs its own instance. It consumes every read:
 * an idle handler must sit before it in the pipeline.
 */
public class HawkWebSocketHandler extends ChannelDuplexHandler {
	/**
	 * Listening port
	 */
	private int port;
	/**
	 * WebSocket path
	 */
	private String path;
	/**
	 * Handshaker, set once the handshake request arrived
	 */
	private WebSocketServerHandshaker handshaker;
	/**
	 * Session of an admitted connection
	 */
	protected HawkSession session;
	
	/**
	 * port and path rebuild the WebSocket URL given to the handshaker.
	 */
	public HawkWebSocketHandler(int port, String path) {
		this.port = port;
		this.path = path;
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		try {
			if (msg instanceof FullHttpRequest) {
				onHttpRequest(ctx, (FullHttpRequest) msg);
			} else if (msg instanceof WebSocketFrame) {
				onWebSocketFrame(ctx, (WebSocketFrame) msg);
			}
		} finally {
			// Every message is consumed here and never passed on, so it is released whatever
			// branch ran. Messages of other types are simply dropped.
			ReferenceCountUtil.release(msg);
		}
	}
	
	/**
	 * Handshake request: answers the handshake, then admits the connection.
	 */
	private void onHttpRequest(ChannelHandlerContext ctx, FullHttpRequest request) {
		// A request that failed HTTP decoding, or that has no "Upgrade: websocket" header, gets
		// 400 and the channel is closed.
		if (!request.decoderResult().isSuccess() || !"websocket".equalsIgnoreCase(request.headers().get(HttpHeaderNames.UPGRADE))) {
			// Plain HTTP is not served here.
			DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST);
			ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
			return;
		}
		
		String host = ((InetSocketAddress) ctx.channel().localAddress()).getHostString();
		// No subprotocols, no extensions.
		WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory("ws://" + host + ":" + port + path, null, false);
		handshaker = factory.newHandshaker(request);
		// A null handshaker means the client asked for an unsupported WebSocket version.
		if (handshaker == null) {
			WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
			return;
		}
		
		// The handshake is answered before the admission checks, so a refused client sees the
		// upgrade succeed and then the close. From here on, the channel carries WebSocket frames.
		handshaker.handshake(ctx.channel(), request);
		
		try {
			// Refused addresses are closed before a session exists.
			if (!HawkIoHandler.checkIptables(ctx)) {
				ctx.close();
				return;
			}
			
			// The speed check closes a refused channel itself, after a delay.
			if (!HawkNetworkManager.getInstance().checkConnectSpeed(ctx.channel())) {
				return;
			}
			
			session = new HawkSession(ctx.channel());
			session.setWebsocket(true);
			if (!HawkApp.getInstance().onSessionOpened(session)) {
				return;
			}
			
			HawkLog.logPrintln("websocket session opened: {}", session.getAddress());
		} catch (Exception e) {
			HawkException.catchException(e);
		}
	}
	
	/**
	 * WebSocket frame after the handshake
	 */
	private void onWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
		if (frame instanceof CloseWebSocketFrame) {
			if (handshaker != null) {
				// retain() balances the release in channelRead, because handshaker.close writes
				// the frame back and releases it once more.
				handshaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
			} else {
				ctx.close();
			}
			return;
		}
		
		if (frame instanceof PingWebSocketFrame) {
			// The ping's content is retained for the pong, since the ping itself is released in
			// channelRead.
			ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
			return;
		}
		
		// No session means the connection was not admitted, so its frames are dropped.
		if (session == null) {
			return;
		}
		
		if (frame instanceof BinaryWebSocketFrame) {
			ByteBuf content = frame.content();
			// One binary frame may hold several protocols back to back. They are decoded until the
			// content is used up.
			while (content.isReadable()) {
				HawkProtocol protocol = null;
				try {
					protocol = HawkIoDecoder.decodeProtocol(content);
				} catch (Exception e) {
					// decodeProtocol logs its own identify, size and crc failures.
					if (!(e instanceof HawkException)) {
						HawkException.catchException(e);
					}
					ctx.close();
					return;
				}
				
				if (protocol == null) {
					// Bytes are not buffered across frames, so a protocol split between two frames
					// is lost.
					HawkLog.errPrintln("websocket frame holds an incomplete protocol, dropped bytes: {}", content.readableBytes());
					break;
				}
				
				onProtocol(ctx, protocol);
			}
		} else if (frame instanceof TextWebSocketFrame) {
			// Mirror of HawkSession.sendProtocol: a type-0 protocol travels as its raw body.
			onProtocol(ctx, HawkProtocol.valueOf(0, ByteBufUtil.getBytes(frame.content())));
		}
	}
	
	/**
	 * A received protocol, handled as HawkIoHandler.channelRead does.
	 */
	private void onProtocol(ChannelHandlerContext ctx, HawkProtocol protocol) throws Exception {
		try {
			protocol.bindSession(session);
			
			HawkSecurity security = session.getSecurity();
			// A security check that rejects the protocol closes the connection before the session
			// or the app sees it.
			if (security != null && !security.update(session, protocol)) {
				HawkLog.logPrintln("session security check closed, ipaddr: {}, protocol: {}", session.getAddress(), protocol.getType());
				ctx.close();
				return;
			}
			
			// The session records the protocol before the app handles it.
			session.onRecvProtocol(protocol);
			HawkApp.getInstance().onSessionProtocol(session, protocol);
		} catch (Exception e) {
			HawkException.catchException(e);
			// Rethrowing routes the error to exceptionCaught, which closes the channel.
			throw e;
		}
	}
	
	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		if (msg instanceof HawkProtocol) {
			// No encoder follows on a WebSocket pipeline: a raw protocol becomes a binary frame.
			BinaryWebSocketFrame frame = new BinaryWebSocketFrame(ctx.alloc().buffer());
			// The buffer grows as encodeProtocol writes, and the caller's promise follows the
			// frame.
			HawkIoEncoder.encodeProtocol((HawkProtocol) msg, frame.content());
			ctx.write(frame, promise);
		} else {
			ctx.write(msg, promise);
		}
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		try {
			// A connection that was never admitted has no session, so the app gets no close event
			// for it.
			if (session != null) {
				HawkApp.getInstance().onSessionClosed(session);
				HawkLog.logPrintln("websocket session closed: {}", session.getAddress());
				session.clear();
				// Cleared so that later events on this handler find no session.
				session = null;
			}
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		super.channelInactive(ctx);
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// Any pipeline error ends the connection. Session cleanup then runs in channelInactive.
		ctx.close();
	}
}
