package org.zalvilor.net.udp;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import org.zalvilor.os.HawkException;

public class HawkUdpServer {

	private Bootstrap bootstrap;
	/**
	 * 开启服务
	 * @param port
	 * @param handler
	 * @return
	 */
	public boolean init(int port, HawkUdpHandler handler) {
		try {

			bootstrap = new Bootstrap();
			// Each server creates its own event loop group; no reference to it or the bound channel
			// is kept, so only a failed bind ends the group.
			bootstrap.group(new NioEventLoopGroup())
					.channel(NioDatagramChannel.class)
					.option(ChannelOption.SO_BROADCAST, true)
					.handler(handler);
			
			// sync blocks until the port is bound; a port in use makes init return false.
			bootstrap.bind(port).sync();
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
			// A failed bind ends the group it created
			if (bootstrap.config().group() != null) {
				bootstrap.config().group().shutdownGracefully();
			}
			return false;
		}
	}

}
