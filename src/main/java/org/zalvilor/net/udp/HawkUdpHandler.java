/*
 * Base for UDP receive logic: Netty hands each inbound datagram to the subclass's onReceive, and
 * any pipeline exception closes the channel.
 */
package org.zalvilor.net.udp;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

public abstract class HawkUdpHandler extends SimpleChannelInboundHandler<DatagramPacket> {
	
	public abstract void onReceive(ChannelHandlerContext ctx , DatagramPacket msgPacket);
	
	/**
	 * Netty releases the packet after this returns, so onReceive must retain it to keep it longer.
	 */
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
		onReceive(ctx, msg);
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		ctx.close();
	}
}
