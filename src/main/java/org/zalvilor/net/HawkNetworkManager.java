/*
 * Runs the Netty servers for the application: init binds an optional TCP listener and an optional
 * websocket listener on a shared boss and worker event-loop group, each with an optional
 * reader-idle check. Opened and closed sessions are tracked in one set used by broadcastProtocol,
 * closeAllSession and a once-per-minute count log in onTick, which runs because the constructor
 * registers the instance as a tickable. checkConnectSpeed throttles new connections per wall-clock
 * second, and protoElapse keeps the last elapsed value reported per protocol id. close tears down
 * sessions, listening channels and groups.
 */
package org.zalvilor.net;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.collection.ConcurrentHashSet;
import org.zalvilor.delay.HawkDelayAction;
import org.zalvilor.filter.HawkFilter;
import org.zalvilor.log.HawkLog;
import org.zalvilor.net.handler.HawkIoDecoder;
import org.zalvilor.net.handler.HawkIoEncoder;
import org.zalvilor.net.handler.HawkIoHandler;
import org.zalvilor.net.handler.HawkIoHeartbeatHandler;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.net.session.HawkSession;
import org.zalvilor.net.websocket.HawkWebSocketHandler;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkTime;
import org.zalvilor.tickable.HawkTickable;

/**
 * 网络管理器
 */
public class HawkNetworkManager extends HawkTickable {
	/**
	 * Tcp服务器启动器
	 */
	private ServerBootstrap bootstrap;
	/**
	 * bossGroup
	 */
	private EventLoopGroup bossGroup;
	/**
	 * workerGroup
	 */
	private EventLoopGroup workerGroup;
	/**
	 *GameServer的ServerSocket
	 */
	private ChannelFuture channelFuture;
	/**
	 * websocket启动器
	 */
	private ServerBootstrap websocketStrap;
	/**
	 * websocket通道future
	 */
	private ChannelFuture websocketFuture;
	/**
	 * 活跃会话
	 */
	private Set<HawkSession> activeSessions;
	/**
	 * 上次连接时间
	 */
	private volatile int lastConnectTime = 0;
	/**
	 * 连接速度计数
	 */
	private volatile int curConnectSpeed = 0;
	/**
	 * 连接速度锁
	 */
	private Object connSpeedObj = new Object();
	/**
	 * 消息码耗时统计器[协议id -> 消息耗时]
	 */
	private Map<Integer, Integer> protoElapse;
	/**
	 * 上次打印日志时间
	 */
	private volatile long lastLogTime = 0l;
	/**
	 * 唯一实例
	 */
	private static HawkNetworkManager instance = null;

	/**
	 * 获取实例
	 * 
	 * @return
	 */
	public static HawkNetworkManager getInstance() {
		if (instance == null) {
			instance = new HawkNetworkManager();
		}
		
		return instance;
	}

	/**
	 * 构造函数
	 */
	private HawkNetworkManager() {
		this.activeSessions = new ConcurrentHashSet<HawkSession>();
		this.protoElapse = new ConcurrentHashMap<Integer, Integer>();
		// Starting lastLogTime at now delays the first session-count log in onTick by a full
		// minute.
		this.lastLogTime = HawkTime.getMillisecond();
		// Registering here means onTick starts as soon as getInstance first creates the manager,
		// before init is ever called.
		HawkApp.getInstance().addTickable(this);
	}
	
	/**
	 * 获取有效session集合
	 * 
	 * @return
	 */
	public Set<HawkSession> getActiveSessions() {
		return activeSessions;
	}
	
	/**
	 * 活跃session数量
	 * 
	 * @return
	 */
	public int getSessionCount() {
		return activeSessions.size();
	}
	
	public EventLoopGroup getWorkerGroup(int ioThreads) {
		if (workerGroup == null) {
			// Only the first call decides the thread count: 0 or less falls back to the processor
			// count, e.g. 8 processors give 8 threads; later calls return the existing group and
			// ignore their argument.
			ioThreads = ioThreads > 0 ? ioThreads : Runtime.getRuntime().availableProcessors();
			workerGroup = new NioEventLoopGroup(ioThreads);
		}
		return workerGroup;
	}
	
	/**
	 * 初始化
	 */
	public boolean init(int port, int wsPort, int ioThreads) {
		// 防止重复创建
		if (bossGroup != null) {
			// A non-null boss group marks an earlier successful start, so a repeat call returns
			// true without binding again; the failure path nulls it so a retry can proceed.
			return true;
		}
		
		try {
			HawkAppCfg appCfg = HawkAppCfg.getInstance();
			bossGroup = new NioEventLoopGroup(1);
			// A worker group made earlier through getWorkerGroup is reused, so its thread count
			// wins over ioThreads; a fresh group built with ioThreads 0 gets Netty's default size.
			if (workerGroup == null) {
				workerGroup = new NioEventLoopGroup(ioThreads);
			}
			// Idle time is in milliseconds; 0, or no config at all, leaves both pipelines without
			// idle detection or heartbeat handling.
			final int idleTime = appCfg == null ? 0 : appCfg.getSessionIdleTime();

			// tcp服务器
			if (port > 0) {
				// Each listener gets its own bootstrap, but both are wired to the boss and worker
				// groups set above, so createServerBootstrap must run after those exist.
				bootstrap = createServerBootstrap();
				bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(SocketChannel ch) throws Exception {
						ChannelPipeline pipeline = ch.pipeline();
						pipeline.addLast("encoder", new HawkIoEncoder());
						pipeline.addLast("decoder", new HawkIoDecoder());
						pipeline.addLast("handler", new HawkIoHandler());
						if (idleTime > 0) {
							// Reader-idle only, in milliseconds, placed before the handler so it sees
							// every read; the heartbeat handler placed after it receives the idle events.
							pipeline.addBefore("handler", "idle", new IdleStateHandler(idleTime, 0, 0, TimeUnit.MILLISECONDS));
							pipeline.addLast("heartbeat", new HawkIoHeartbeatHandler());
						}
					}
				});
				
				// Blocks until the bind completes; a bind failure throws, lands in the catch and
				// makes init return false.
				channelFuture = bootstrap.bind(port).sync();
				HawkLog.logPrintln("start network success, port: {}, ioThreads: {}", port, ioThreads);
			}
			
			// websocket服务器
			if (wsPort > 0) {
				websocketStrap = createServerBootstrap();
				websocketStrap.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(SocketChannel ch) throws Exception {
						ChannelPipeline pipeline = ch.pipeline();
						pipeline.addLast("http-codec", new HttpServerCodec());
						// The aggregator joins HTTP parts into whole messages of at most 65536
						// bytes before the websocket handler sees them; larger messages are
						// rejected by the aggregator.
						pipeline.addLast("aggregator", new HttpObjectAggregator(65536));
						pipeline.addLast("http-chunked", new ChunkedWriteHandler());
						pipeline.addLast("ws-handler", new HawkWebSocketHandler(wsPort, "/"));
						if (idleTime > 0) {
							pipeline.addBefore("ws-handler", "idle", new IdleStateHandler(idleTime, 0, 0, TimeUnit.MILLISECONDS));
							pipeline.addLast("heartbeat", new HawkIoHeartbeatHandler());
						}
					}
				});
				
				// Same blocking bind as the TCP one; if it throws after the TCP port was bound,
				// the catch closes that TCP channel too.
				websocketFuture = websocketStrap.bind(wsPort).sync();
				HawkLog.logPrintln("start websocket success, port: {}", wsPort);
			}
			
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
			// A failed start closes the bound TCP port and the boss group, so a later init starts
			// anew; the worker group is kept for it (a udp client may share it) and close() ends it.
			if (channelFuture != null) {
				channelFuture.channel().close();
				channelFuture = null;
			}
			if (bossGroup != null) {
				bossGroup.shutdownGracefully();
				bossGroup = null;
			}
		}
		
		// Reached only after an exception, since the success path returns inside the try.
		HawkLog.logPrintln("start network failed, port: {}, ioThreads: {}", port, ioThreads);
		return false;
	}
	
	private ServerBootstrap createServerBootstrap() {
		ServerBootstrap sbs = new ServerBootstrap();
		HawkAppCfg appCfg = HawkAppCfg.getInstance();
		sbs.group(bossGroup, workerGroup);
		sbs.channel(NioServerSocketChannel.class);
		// Backlog 128 bounds connections queued by the OS before they are accepted; SO_REUSEADDR
		// lets a restart bind a port still held in TIME_WAIT.
		sbs.option(ChannelOption.SO_BACKLOG, 128);
		sbs.option(ChannelOption.SO_REUSEADDR, true);
		// SO_LINGER 0 makes a child close reset the connection at once instead of waiting for
		// unsent data; TCP_NODELAY sends small packets without Nagle batching.
		sbs.childOption(ChannelOption.SO_LINGER, 0);
		sbs.childOption(ChannelOption.TCP_NODELAY, true);
		sbs.childOption(ChannelOption.SO_KEEPALIVE, true);
		// Buffer sizes are read from app config, which must already be loaded here; accepted
		// channels also use pooled buffers.
		sbs.childOption(ChannelOption.SO_RCVBUF, appCfg.getRcvBufSize());
		sbs.childOption(ChannelOption.SO_SNDBUF, appCfg.getSndBufSize());
		sbs.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
		return sbs;
	}
	
	/**
	 * 关闭网络监听
	 */
	public boolean close() {
		try {
			// Sessions are closed first, while the event loops serving them are still running.
			closeAllSession();
			
			if (channelFuture != null) {
				channelFuture.channel().close();
				channelFuture = null;
			} 
			
			if (websocketFuture != null) {
				websocketFuture.channel().close();
				websocketFuture = null;
			}
			
			// bossGroup is shut down but not reset to null, so an init after close returns true at
			// its first check without binding.
			if (bossGroup != null) {
				bossGroup.shutdownGracefully();
			}
			
			if (workerGroup != null) {
				workerGroup.shutdownGracefully();
			}

			HawkLog.logPrintln("close network");
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		// Returns true even when a step threw; the error is only logged.
		return true;
	}
	
	/**
	 * 会话打开
	 * 
	 * @param session
	 */
	public void onSessionOpened(HawkSession session) {
		this.activeSessions.add(session);
	}
	
	/**
	 * 会话关闭
	 * 
	 * @param session
	 */
	public void onSessionClosed(HawkSession session) {
		this.activeSessions.remove(session);
	}
	
	/**
	 * 关闭所有session
	 */
	public void closeAllSession() {
		for (HawkSession session : activeSessions) {
			try {
				// Each close has its own try so one failing session does not stop the rest from
				// closing.
				session.close();
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
	}
	
	@Override
	public void onTick() {
		long currTime = HawkTime.getMillisecond();
		// Logs at most once per 60000 ms; e.g. with lastLogTime 1000, the next log happens on the
		// first tick at 61000 or later.
		if (currTime >= lastLogTime + 60000l) {
			HawkLog.logPrintln("active session count: {}", activeSessions.size());
			lastLogTime = currTime;
		}
	}

	/**
	 * 广播协议
	 * @param protocol
	 * @param filter
	 */
	public void broadcastProtocol(HawkProtocol protocol, HawkFilter filter) {
		for (HawkSession session : activeSessions) {
			try {
				// A null filter sends to every session; otherwise only sessions where doFilter
				// returns true receive it, and each send is guarded so one failure does not stop
				// the broadcast.
				if (filter != null && !filter.doFilter(session)) {
					continue;
				}
				
				session.sendProtocol(protocol);
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
	}
	
	/**
	 * 检测连接速度
	 * 
	 * @return
	 */
	public boolean checkConnectSpeed(final Channel channel) {
		int connectSpeed = HawkAppCfg.getInstance().getConnectSpeed();		 
		// A configured limit of 0 or less turns throttling off.
		if (HawkAppCfg.getInstance().getConnectSpeed() <= 0) {
			return true;
		}
		
		int curSpeed = curConnectSpeed;
		
		// The counter resets whenever the wall-clock second changes, and the reset and increment
		// share one lock so concurrent callers each get a distinct count; e.g. with a limit of 50,
		// the 51st connection in one second is refused.
		synchronized (connSpeedObj) {
			int curTime = HawkTime.getSeconds();
			if (curTime != lastConnectTime) {
				lastConnectTime = curTime;
				curConnectSpeed = 0;
			}
			
			curSpeed = ++curConnectSpeed;
		}
		
		if (curSpeed > connectSpeed) {
			HawkLog.logPrintln("connection refused by speed limit");
			
			// The app may supply a protocol telling the client it was refused; null sends nothing.
			HawkProtocol protocol = HawkApp.getInstance().onRefuseByConnectSpeed();
			if (protocol != null) {
				channel.writeAndFlush(protocol);
			}
			
			// The close is delayed 1000 ms so the refusal protocol can be written before the
			// channel drops; the method still returns false at once.
			HawkApp.getInstance().addDelayAction(1000L, new HawkDelayAction() {
				@Override
				protected void doAction() {
					channel.close();
				}
			});
			
			return false;
		}
		
		return true;
	}
	
	public void addProtoElapse(int protoId, int elapse) {
		// Overwrites, so only the latest elapsed value per protocol id is kept, not a sum or
		// average.
		this.protoElapse.put(protoId, elapse);
	}
	
	public int getProtoElapse(int protoId) {
		Integer val = this.protoElapse.get(protoId);
		// Ids never reported read as 0.
		if (val == null) {
			return 0;
		}
		
		return val;
	}
	
}
