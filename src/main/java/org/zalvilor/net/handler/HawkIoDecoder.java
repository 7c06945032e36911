/*
 * Cuts inbound bytes into HawkProtocol frames. decode keeps calling decodeProtocol while a full
 * header is readable and stops when a frame is incomplete. decodeProtocol checks the optional
 * identify, the size limits and the CRC, and on any early exit puts the reader back at the frame
 * start. A failed frame closes the channel and the error is rethrown.
 */
package org.zalvilor.net.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.log.HawkLog;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.net.protocol.HawkProtocolManager;
import org.zalvilor.os.HawkException;

public class HawkIoDecoder extends ByteToMessageDecoder {

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		HawkProtocol protocol;
		// 20 bytes is the header with identify on (five 4-byte ints), 16 without.
		while (in.readableBytes() >= headerSize()) {
	        try {
		   		// A null result means the body has not fully arrived, so the loop stops and waits
		   		// for more bytes.
		   		if ((protocol = decodeProtocol(in)) != null) {
		    		out.add(protocol);
				} else { 
					break;
				}
	        } catch (Exception e) {
	        	ctx.close();
	        	// Identify and CRC failures close the channel without being passed to
	        	// catchException; any other failure is also reported there. All are rethrown.
	        	if (!String.valueOf(e.getMessage()).contains("protocol identify verify failed") && !String.valueOf(e.getMessage()).contains("protocol crc verify failed, type")) {
		        	HawkException.catchException(e);
	        	}
	        	throw e;
	        }
    	}
	}
	
	/**
	 * Header size: type, size, reserve and crc, after an identify when frames carry one
	 */
	private static int headerSize() {
		return HawkProtocolManager.getInstance().getProtocolIdentify() >= 0 ? 20 : 16;
	}
	
	public static HawkProtocol decodeProtocol(ByteBuf in) throws Exception {
		HawkAppCfg appCfg = HawkAppCfg.getInstance();
		
		// header: [identify], type, size, reserve, crc
		if (in.readableBytes() < headerSize()) {
			return null;
		}
		
		// The mark lets both the incomplete-body return and the catch block rewind to the first
		// header byte, so the next call rereads the whole frame.
		in.markReaderIndex();
		try {
			HawkProtocol protocol = null;
			int type = 0, size = 0, reserve = 0, crc = 0;
			
			int protocolIdentify = HawkProtocolManager.getInstance().getProtocolIdentify();
			if (protocolIdentify >= 0) {
				int identify = in.readInt();
				if (identify != HawkProtocolManager.getInstance().getProtocolIdentify()) {
					HawkLog.errPrintln("session closed by protocol identify verify, identify: {}", identify);
					throw new HawkException("protocol identify verify failed");
				}
			}
			
			type = in.readInt();
			size = in.readInt();
			reserve = in.readInt();
			crc = in.readInt();
			
			if (appCfg != null) {
				// A maximum of zero or less turns the size limit off.
				if (appCfg.getMaxProtocolSize() > 0 && size > appCfg.getMaxProtocolSize()) {
					HawkLog.errPrintln("session closed by protocol size overflow, type: {}, size: {}, reserve: {}, crc: {}", type, size, reserve, crc);
					throw new HawkException(String.format("protocol size overflow, type: %d, size: %d, reserve: %d, crc: %d", type, size, reserve, crc));
				}
			} 
			
			if (size < 0) {
				HawkLog.errPrintln("session closed by protocol size negative, type: {}, size: {}, reserve: {}, crc: {}", type, size, reserve, crc);
				throw new HawkException(String.format("protocol size negative, type: %d, size: %d, reserve: %d, crc: %d", type, size, reserve, crc));
			}
	
			// Example with identify on: 25 readable bytes, size 8. After the 20-byte header 5
			// remain, fewer than 8, so the reader is reset and null is returned.
			if (in.readableBytes() < size) {
				in.resetReaderIndex();
				return null;
			}
			
			protocol = HawkProtocol.valueOf(type).setReserve(reserve);
			if (size > 0) {
				byte[] data = new byte[size];
				in.readBytes(data);
				protocol.writeData(data);
			}
			
			// Frames with type zero or below skip the CRC check.
			if (type > 0 && !protocol.checkCrc(crc)) {
				HawkLog.errPrintln("session closed by protocol crc verify, type: {}", type);
				throw new HawkException(String.format("protocol crc verify failed, type: %d", type));
			}
			
			return protocol;
		} catch (Exception e) {
			in.resetReaderIndex();
			throw e;
		}
	}

}
