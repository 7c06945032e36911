/*
 * Writes a HawkProtocol as an optional identify, then type, size, reserve and crc as 4-byte ints,
 * then the body. Each message is flushed as soon as it is encoded.
 */
package org.zalvilor.net.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.net.protocol.HawkProtocolManager;
import org.zalvilor.os.HawkException;

public class HawkIoEncoder extends MessageToByteEncoder<HawkProtocol> {
	@Override
	protected void encode(ChannelHandlerContext ctx, HawkProtocol msg, ByteBuf out) throws Exception {
		encodeProtocol(msg, out);
		ctx.flush();
	}
	
	public static boolean encodeProtocol(HawkProtocol protocol, ByteBuf out) {
		try {
			if (protocol != null) {
				// The header is written only for a type above zero; otherwise only the body bytes
				// go out.
				if (protocol.getType() > 0) {
					int protocolIdentify = HawkProtocolManager.getInstance().getProtocolIdentify();
					if (protocolIdentify >= 0) {
						out.writeInt(protocolIdentify);
					}
					
					out.writeInt(protocol.getType());
					out.writeInt(protocol.getSize());
					out.writeInt(protocol.getReserve());
					out.writeInt(protocol.getCrc());
				}
				
				// Example: type 3, size 4, identify off gives a 16-byte header plus 4 body bytes,
				// 20 in all.
				if (protocol.getSize() > 0) {
					out.writeBytes(protocol.getData());
				}
				
				return true;
			}
			
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		
		// Reached for a null protocol or after a reported write error; the error is not thrown.
		return false;
	}

}
