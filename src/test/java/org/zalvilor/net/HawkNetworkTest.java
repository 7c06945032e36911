/*
 * Starts one app with TCP and WebSocket listeners on free ports and drives it with real loopback
 * clients: raw sockets speaking a frame format with a 20-byte header, and a netty WebSocket client
 * carrying the same frames in binary messages. NetApp gives each session a Player object on its
 * first protocol and logs refusals and idle closes into lists the tests read back. The helpers
 * frame, send and read build and parse frames, closed tells a server close from a read timeout,
 * and waitFor polls a condition for up to ten seconds. Tests share the app and its cfg; the ones
 * that change admission usage or connectSpeed reset them in finally blocks.
 */
package org.zalvilor.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalvilor.annotation.ProtocolHandler;
import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.HawkAppObj;
import org.zalvilor.app.TestApps;
import org.zalvilor.filter.HawkFilter;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.net.session.HawkSession;
import org.zalvilor.net.udp.HawkUdpClient;
import org.zalvilor.net.udp.HawkUdpHandler;
import org.zalvilor.net.udp.HawkUdpServer;
import org.zalvilor.security.HawkPPSSecurity;
import org.zalvilor.xid.HawkXID;

/**
 * The network jobs of one running app, with real clients over loopback: TCP and WebSocket
 * frames answered by an app object, idle check, admission, broadcast, UDP.
 */
public class HawkNetworkTest {
	/**
	 * Placed first in every frame header; read asserts it on each frame it parses.
	 */
	static final int IDENTIFY = 0x00EFBBBF;
	/**
	 * PLAYER is an object type used in XIDs, the others are protocol types, so PLAYER and ECHO_RET
	 * sharing the value 2 does not clash.
	 */
	static final int PLAYER = 2, ECHO = 1, ECHO_RET = 2, FLOOD = 5, NEWS = 7, REFUSED = 90;
	static NetApp app;
	static HawkAppCfg cfg;
	/**
	 * A single event loop thread serves every WsClient channel; it is shut down after the app
	 * stops.
	 */
	static EventLoopGroup clientGroup = new NioEventLoopGroup(1);

	/**
	 * Binds a session to a new player object on its first protocol, records the refusal and idle
	 * hooks
	 */
	public static class NetApp extends HawkApp {
		/**
		 * incrementAndGet makes the first player id 1.
		 */
		final AtomicInteger nextId = new AtomicInteger();
		/**
		 * Entries read "ip/usage"; copy-on-write lists because network threads add while test
		 * threads read.
		 */
		final List<String> ipRefusals = new CopyOnWriteArrayList<String>();
		final AtomicInteger speedRefusals = new AtomicInteger();
		final List<Integer> idlePorts = new CopyOnWriteArrayList<Integer>();

		public NetApp() {
			super(HawkXID.valueOf(1, 1));
		}

		@Override
		protected HawkAppObj onCreateObj(HawkXID xid) {
			return new Player(xid);
		}

		@Override
		public boolean onSessionProtocol(HawkSession session, HawkProtocol protocol) {
			if (session.getAppObject() == null) {
				// A session with no app object gets a fresh Player under XID (PLAYER, next id)
				// before the protocol is passed on, so every connection has an object of its own.
				session.setAppObject(createObj(HawkXID.valueOf(PLAYER, nextId.incrementAndGet())).getImpl());
			}
			return super.onSessionProtocol(session, protocol);
		}

		@Override
		public void onSessionIdle(ChannelHandlerContext context) {
			// The client's port is what lets the idle test tell its silent socket from the active
			// one.
			idlePorts.add(((InetSocketAddress) context.channel().remoteAddress()).getPort());
			super.onSessionIdle(context);
		}

		@Override
		public HawkProtocol onRefuseByIptables(String ip, int usage) {
			ipRefusals.add(ip + "/" + usage);
			// Returns null, unlike the speed hook, which answers REFUSED; assertRefused only looks
			// for the close.
			return null;
		}

		@Override
		public HawkProtocol onRefuseByConnectSpeed() {
			speedRefusals.incrementAndGet();
			// Arrives at the client with an empty body, which read turns into "90:".
			return HawkProtocol.valueOf(REFUSED);
		}
	}

	/**
	 * Answers ECHO with ECHO_RET and a type-0 protocol with type 0, same body
	 */
	public static class Player extends HawkAppObj {
		public Player(HawkXID xid) {
			super(xid);
		}

		@ProtocolHandler(code = { ECHO, 0 })
		public void onEcho(HawkProtocol protocol) {
			// The answer goes back through the protocol's own session, so it returns on the
			// connection it came in on, TCP or WebSocket.
			protocol.getSession().sendProtocol(HawkProtocol.valueOf(protocol.getType() == 0 ? 0 : ECHO_RET, protocol.getData()));
		}
	}

	@BeforeClass
	public static void startApp() throws Exception {
		cfg = new HawkAppCfg();
		cfg.tcpPort = TestApps.freePort();
		cfg.wsPort = TestApps.freePort();
		cfg.ioThreads = 2;
		cfg.protocolIdentify = IDENTIFY;
		// Bodies over 1024 bytes are refused; the oversize test sends 1025.
		cfg.maxProtocolSize = 1024;
		// The idle test runs for 2.5 times this value and beats every sixth of it.
		cfg.sessionIdleTime = 1500;
		cfg.sessionPPS = 100;
		app = TestApps.start(new NetApp(), cfg);
		// Registers the object type that onSessionProtocol creates players of.
		app.createObjMan(PLAYER, true);
		// Connects to the WebSocket port until it accepts, so no test races the listener coming
		// up.
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", cfg.wsPort)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@AfterClass
	public static void stopApp() throws Exception {
		TestApps.stop(app);
		clientGroup.shutdownGracefully();
	}

	@Test(timeout = 60000)
	public void tcpFramesAnsweredBadFramesClose() throws Exception {
		try (Socket s = connect(null)) {
			send(s, ECHO, "hello");
			assertEquals(ECHO_RET + ":hello", read(s.getInputStream()));
			// two frames in one write
			ByteArrayOutputStream two = new ByteArrayOutputStream();
			two.write(frame(ECHO, "a", 0));
			two.write(frame(ECHO, "b", 0));
			// Both frames go out in one write, and the server must split them and answer a then b
			// in order.
			s.getOutputStream().write(two.toByteArray());
			assertEquals(ECHO_RET + ":a", read(s.getInputStream()));
			assertEquals(ECHO_RET + ":b", read(s.getInputStream()));
		}
		try (Socket s = connect(null)) {
			// crcError 1 puts the header crc one off the body's, and the server closes instead of
			// answering.
			s.getOutputStream().write(frame(ECHO, "x", 1));
			assertTrue("bad crc", closed(s));
		}
		try (Socket s = connect(null)) {
			// maxProtocolSize + 1 NUL chars encode to 1025 UTF-8 bytes, one over the limit.
			s.getOutputStream().write(frame(ECHO, new String(new char[cfg.maxProtocolSize + 1]), 0));
			assertTrue("over max size", closed(s));
		}
	}

	@Test(timeout = 60000)
	public void websocketFramesAnsweredBadFrameCloses() throws Exception {
		WsClient ws = new WsClient();
		assertEquals(ECHO_RET + ":ws", ws.echo("ws"));
		// Text frames are echoed as text, which channelRead0 queues as a String.
		ws.channel.writeAndFlush(new TextWebSocketFrame("plain"));
		assertEquals("plain", ws.received.poll(10, TimeUnit.SECONDS));
		// await returns true once the server drops the channel, false after 10 s.
		ws.channel.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(frame(ECHO, "ws", 1))));
		assertTrue("bad crc", ws.channel.closeFuture().await(10, TimeUnit.SECONDS));
	}

	@Test(timeout = 60000)
	public void idleCheckDropsOnlySilentSession() throws Exception {
		// silent never sends, so it alone should go idle while active and the WebSocket client
		// keep talking.
		try (Socket active = connect(null); Socket silent = connect(null)) {
			WsClient ws = new WsClient();
			// 1500 * 5 / 2 = 3750 ms of beats every 1500 / 6 = 250 ms, well inside the idle time,
			// while silent stays quiet for more than twice it.
			long end = System.currentTimeMillis() + cfg.sessionIdleTime * 5 / 2;
			while (System.currentTimeMillis() < end) {
				send(active, ECHO, "beat");
				assertEquals(ECHO_RET + ":beat", read(active.getInputStream()));
				assertEquals(ECHO_RET + ":wsbeat", ws.echo("wsbeat"));
				Thread.sleep(cfg.sessionIdleTime / 6);
			}
			assertTrue(closed(silent));
			// The socket's local port is the remote port the app logged in onSessionIdle.
			assertTrue(app.idlePorts.contains(silent.getLocalPort()));
			assertFalse(app.idlePorts.contains(active.getLocalPort()));
			ws.channel.close();
		}
	}

	@Test(timeout = 60000)
	public void iptablesAndConnectSpeedRefuse() throws Exception {
		HawkIptablesManager iptables = HawkIptablesManager.getInstance();
		try {
			iptables.setIpUsage(HawkIptablesManager.Usage.WHITE);
			iptables.addWhiteIp("127.0.0.3");
			assertRefused("127.0.0.2");
			assertAdmitted("127.0.0.3");
			iptables.setIpUsage(HawkIptablesManager.Usage.BLACK);
			iptables.addBlackIp("127.0.0.2");
			assertRefused("127.0.0.2");
			assertAdmitted("127.0.0.3");
			// The white refusal is logged with usage 1 and the black one with 2; admitted
			// connections add nothing.
			assertEquals(Arrays.asList("127.0.0.2/1", "127.0.0.2/2"), app.ipRefusals);
		} finally {
			// Usage 0 is restored even after a failure, so later tests are admitted.
			iptables.setIpUsage(0);
		}

		// one connect a second: of three quick ones at least one gets the refusal, then is closed
		cfg.connectSpeed = 1;
		try {
			int refused = 0;
			// All three connect before any of them sends, so they fall within the same second.
			Socket[] sockets = { connect(null), connect(null), connect(null) };
			for (Socket s : sockets) {
				send(s, ECHO, "speed");
			}
			for (Socket s : sockets) {
				try {
					String answer = read(s.getInputStream());
					// A refused session gets REFUSED with an empty body and is then closed; an
					// admitted one gets its echo.
					if (answer.equals(REFUSED + ":")) {
						refused++;
						assertTrue(closed(s));
					} else {
						assertEquals(ECHO_RET + ":speed", answer);
					}
				} finally {
					s.close();
				}
			}
			assertTrue(refused >= 1);
			// Each refusal seen by a client matches one call of onRefuseByConnectSpeed.
			assertEquals(refused, app.speedRefusals.get());
		} finally {
			// Back to 0, the value the other tests run with, even if an assertion failed.
			cfg.connectSpeed = 0;
		}
	}

	/**
	 * An IPv6 client is checked by its whole address
	 */
	@Test(timeout = 60000)
	public void iptablesChecksIpv6Address() throws Exception {
		HawkIptablesManager iptables = HawkIptablesManager.getInstance();
		try (Socket s = new Socket()) {
			iptables.setIpUsage(HawkIptablesManager.Usage.BLACK);
			// Java reports ::1 in this full form, so the entry must match that text.
			iptables.addBlackIp("0:0:0:0:0:0:0:1");
			s.connect(new InetSocketAddress("::1", cfg.tcpPort), 5000);
			s.setSoTimeout(10000);
			assertTrue(closed(s));
			// remove checks the entry was logged and takes it out, so the exact list check in
			// iptablesAndConnectSpeedRefuse holds whatever order the tests run in.
			assertTrue(app.ipRefusals.remove("0:0:0:0:0:0:0:1/2"));
		} finally {
			iptables.setIpUsage(0);
		}
	}

	/**
	 * After an init that failed on a port in use, a later init starts the server
	 */
	@Test(timeout = 60000)
	public void initAgainAfterBindFailure() throws Exception {
		// The non-public constructor, reached by reflection, gives a manager apart from the app's
		// own, on a port of its own.
		Constructor<HawkNetworkManager> create = HawkNetworkManager.class.getDeclaredConstructor();
		create.setAccessible(true);
		HawkNetworkManager manager = create.newInstance();
		int port;
		try (ServerSocket busy = new ServerSocket(0)) {
			port = busy.getLocalPort();
			// busy still holds the port, so this init must fail; leaving the try closes busy
			// before the retry.
			assertFalse(manager.init(port, 0, 1));
		}
		try {
			assertTrue(manager.init(port, 0, 1));
			// A connect that succeeds shows the second init bound the port.
			new Socket("127.0.0.1", port).close();
		} finally {
			manager.close();
		}
	}

	@Test(timeout = 60000)
	public void ppsSecurityClosesFloodingSession() throws Exception {
		// Registers FLOOD with the value 3; two FLOODs and an ECHO still get the echo back, ten
		// more FLOODs in one write get the session closed.
		HawkPPSSecurity.addSecurityProtoId(FLOOD, 3);
		try (Socket s = connect(null)) {
			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			frames.write(frame(FLOOD, "", 0));
			frames.write(frame(FLOOD, "", 0));
			frames.write(frame(ECHO, "ok", 0));
			s.getOutputStream().write(frames.toByteArray());
			assertEquals(ECHO_RET + ":ok", read(s.getInputStream()));
			frames.reset();
			for (int i = 0; i < 10; i++) {
				frames.write(frame(FLOOD, "", 0));
			}
			s.getOutputStream().write(frames.toByteArray());
			assertTrue(closed(s));
		}
	}

	@Test(timeout = 60000)
	public void broadcastFilterCountAndCloseAll() throws Exception {
		HawkNetworkManager manager = HawkNetworkManager.getInstance();
		// Sessions of earlier tests may still be closing, so the count must reach 0 before 3 is
		// checked.
		waitFor(() -> manager.getSessionCount() == 0);
		try (Socket a = connect(null); Socket b = connect(null); Socket c = connect(null)) {
			waitFor(() -> manager.getSessionCount() == 3);
			// The third socket is skipped by port: its session address ends with ":" and that
			// socket's local port.
			final String skipped = ":" + c.getLocalPort();
			manager.broadcastProtocol(HawkProtocol.valueOf(NEWS, "news".getBytes(UTF_8)), new HawkFilter() {
				@Override
				public boolean doFilter(Object checkObj) {
					// Returning true sends the broadcast to that session.
					return !((HawkSession) checkObj).getAddress().endsWith(skipped);
				}
			});
			assertEquals(NEWS + ":news", read(a.getInputStream()));
			assertEquals(NEWS + ":news", read(b.getInputStream()));
			// c's next frame is its echo answer, not the news
			send(c, ECHO, "c");
			assertEquals(ECHO_RET + ":c", read(c.getInputStream()));

			manager.closeAllSession();
			assertTrue(closed(a) && closed(b) && closed(c));
			waitFor(() -> manager.getSessionCount() == 0);
		}
	}

	@Test(timeout = 60000)
	public void udpServerAndClientExchangeDatagram() throws Exception {
		int port;
		// Binding port 0 takes a free UDP port, which is released for the server to bind.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		assertTrue(new HawkUdpServer().init(port, new HawkUdpHandler() {
			@Override
			public void onReceive(ChannelHandlerContext ctx, DatagramPacket packet) {
				String text = "re:" + packet.content().toString(UTF_8);
				// The reply goes back to the datagram's sender, which is the client.
				ctx.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(text, UTF_8), packet.sender()));
			}
		}));
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		HawkUdpClient client = new HawkUdpClient();
		assertTrue(client.init(new HawkUdpHandler() {
			@Override
			public void onReceive(ChannelHandlerContext ctx, DatagramPacket packet) {
				received.add(packet.content().toString(UTF_8));
			}
		}, new InetSocketAddress("127.0.0.1", port)));
		try {
			assertTrue(client.send("ping", null));
			assertEquals("re:ping", received.poll(10, TimeUnit.SECONDS));
		} finally {
			client.close();
		}
	}

	/**
	 * A netty WebSocket client queueing text frames as String, binary frames as byte[]
	 */
	static class WsClient extends SimpleChannelInboundHandler<WebSocketFrame> {
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final CountDownLatch handshaken = new CountDownLatch(1);
		final Channel channel;

		WsClient() throws Exception {
			// WebSocket version 13 with no subprotocol and extensions not allowed.
			final WebSocketClientProtocolHandler protocolHandler = new WebSocketClientProtocolHandler(WebSocketClientHandshakerFactory.newHandshaker(
					new URI("ws://127.0.0.1:" + cfg.wsPort + "/"), WebSocketVersion.V13, null, false, new DefaultHttpHeaders()));
			channel = new Bootstrap().group(clientGroup).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					// Codec and aggregator come first so the protocol handler sees whole HTTP
					// responses during the handshake; this handler comes last and gets decoded
					// frames.
					ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(65536), protocolHandler, WsClient.this);
				}
			}).connect("127.0.0.1", cfg.wsPort).sync().channel();
			// The constructor blocks until HANDSHAKE_COMPLETE or 10 s, so callers may send at
			// once.
			assertTrue(handshaken.await(10, TimeUnit.SECONDS));
		}

		/**
		 * Sends text in an ECHO frame and returns the answer frame as "type:body"
		 */
		String echo(String text) throws Exception {
			channel.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(frame(ECHO, text, 0))));
			Object answer = received.poll(10, TimeUnit.SECONDS);
			// The next queued item must be a binary answer; read then parses it exactly like a TCP
			// frame.
			return read(new ByteArrayInputStream((byte[]) answer));
		}

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
			if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
				handshaken.countDown();
			}
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
			// getBytes copies the content, so the array stays valid after
			// SimpleChannelInboundHandler releases the frame.
			received.add(frame instanceof TextWebSocketFrame ? ((TextWebSocketFrame) frame).text() : ByteBufUtil.getBytes(frame.content()));
		}
	}

	/**
	 * A TCP client socket, bound to the given local loopback address when not null
	 */
	static Socket connect(String localIp) throws IOException {
		Socket s = new Socket();
		if (localIp != null) {
			// Binding first picks the loopback source address the admission check sees as the
			// client IP.
			s.bind(new InetSocketAddress(localIp, 0));
		}
		s.connect(new InetSocketAddress("127.0.0.1", cfg.tcpPort), 5000);
		// With a 10 s read timeout a missing answer fails read, and closed returns false, instead
		// of hanging.
		s.setSoTimeout(10000);
		return s;
	}

	/**
	 * A frame in the wire format: identify, type, size, reserve, crc (CRC32 of the body, plus
	 * crcError), body
	 */
	static byte[] frame(int type, String text, int crcError) {
		byte[] body = text.getBytes(UTF_8);
		// Five big-endian ints then the body; "hello" gives a 25-byte frame with size 5.
		return ByteBuffer.allocate(20 + body.length).putInt(IDENTIFY).putInt(type).putInt(body.length).putInt(0).putInt(crc(body) + crcError).put(body).array();
	}

	static int crc(byte[] body) {
		CRC32 crc = new CRC32();
		crc.update(body);
		// getValue holds an unsigned 32-bit value in a long; the int cast keeps its bits to match
		// the header int.
		return (int) crc.getValue();
	}

	static void send(Socket s, int type, String text) throws IOException {
		s.getOutputStream().write(frame(type, text, 0));
	}

	/**
	 * Reads one frame, checks identify and crc, and returns "type:body"
	 */
	static String read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		assertEquals(IDENTIFY, in.readInt());
		int type = in.readInt();
		byte[] body = new byte[in.readInt()];
		in.readInt();
		int crc = in.readInt();
		// readFully waits for the whole body, even when it arrives across several TCP segments.
		in.readFully(body);
		assertEquals(crc(body), crc);
		return type + ":" + new String(body, UTF_8);
	}

	/**
	 * Whether the server closes the connection within the read timeout
	 */
	static boolean closed(Socket s) throws IOException {
		try (Socket closing = s) {
			// -1 means the server closed; a byte read means it did not. The socket is closed in
			// every case by the try.
			return closing.getInputStream().read() < 0;
		} catch (SocketTimeoutException e) {
			return false;
		} catch (IOException e) {
			// A reset or other I/O error counts as closed.
			return true;
		}
	}

	/**
	 * A refused connection is closed at once, possibly before connect returns
	 */
	static void assertRefused(String localIp) {
		try {
			assertTrue(closed(connect(localIp)));
		} catch (IOException e) {
			// reset while connecting
		}
	}

	static void assertAdmitted(String localIp) throws IOException {
		try (Socket s = connect(localIp)) {
			send(s, ECHO, localIp);
			assertEquals(ECHO_RET + ":" + localIp, read(s.getInputStream()));
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Polls every 20 ms and fails once 10 s have passed.
			assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
}
