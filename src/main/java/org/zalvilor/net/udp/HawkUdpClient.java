/*
 * Sends UTF-8 strings as UDP datagrams from a Netty channel bound to a local port. init must run
 * first: it stores the default server address, builds a Bootstrap on the worker group taken from
 * HawkNetworkManager, attaches the given handler for incoming replies, and binds. send uses that
 * stored address when none is given, and close drops the channel so later sends return false.
 */
package org.zalvilor.net.udp;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;

import org.zalvilor.net.HawkNetworkManager;
import org.zalvilor.os.HawkException;

public class HawkUdpClient {

	private Bootstrap bootstrap;

	private Channel udpChannel;

	InetSocketAddress svrAddr;

	/**
	 * 初始化
	 * 
	 * @param handler
	 * @param svrAddr
	 * @return
	 */
	public boolean init(HawkUdpHandler handler , InetSocketAddress svrAddr) {
		try {
			this.svrAddr = svrAddr;
			// Bootstrap
			bootstrap = new Bootstrap();
			EventLoopGroup group = HawkNetworkManager.getInstance().getWorkerGroup(0);
			bootstrap
					.group(group)
					.channel(NioDatagramChannel.class)
					.option(ChannelOption.SO_BROADCAST, true)
					.handler(handler);

			// Port 0 lets the system pick any free local port, and sync makes a failed bind throw
			// into the catch below.
			udpChannel = bootstrap.bind(0).sync().channel();
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
			return false;
		}
	}

	/**
	 * 发送消息
	 * 
	 * @param msg
	 * @param addr
	 * @return
	 */
	public boolean send(String msg, InetSocketAddress addr) {
		try {
			if (udpChannel == null)
				return false;

			if(addr == null){
				addr = svrAddr;
			}
			
			udpChannel.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(msg, CharsetUtil.UTF_8), addr));
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
			return false;
		}
	}
	

	/**
	 * 关闭
	 */
	public void close() {
		if (udpChannel != null) {
			udpChannel.close();
			udpChannel = null;
		}
	}

}
