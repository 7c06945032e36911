package org.zalvilor.net.protocol;

import org.zalvilor.octets.HawkOctetsStream;
import org.zalvilor.os.HawkException;
import org.zalvilor.util.HawkZlib;

/**
 * Protocol 编解码服务类
 * @see HawkProtocol
 *
 */
public class HawkProtocolCodec {
	
	/**
	 * 序列化
	 * 
	 * @param protocol
	 * @param protocolStream
	 * @return
	 */
	public static boolean encode(HawkProtocol protocol, HawkOctetsStream protocolStream) {
		// Writes the 20-byte header as five ints in the same order decode reads them (identify,
		// type, size, reserve, crc); on any write failure returns false and the stream may hold a
		// partial header.
		try {
			protocolStream.writeInt(HawkProtocolManager.getInstance().getProtocolIdentify());
			protocolStream.writeInt(protocol.getType());
			protocolStream.writeInt(protocol.getSize());
			protocolStream.writeInt(protocol.getReserve());
			protocolStream.writeInt(protocol.getCrc());
			if (protocol.getSize() > 0) {
				protocolStream.pushBytes(protocol.getData());
			}
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return false;
	}
	
	/**
	 * 反序列化
	 * @param protocolStream
	 * @return
	 * @throws HawkException 
	 */
	public static HawkProtocol decode(HawkOctetsStream protocolStream) throws HawkException {
		// protocol head size: 5 * 4
		if (protocolStream.remaining() < 20) {
			return null;
		}
		// Marks the start so an incomplete frame or a failed check can roll back and leave the
		// bytes in the stream.
		protocolStream.mark();
		try {
			HawkProtocol protocol = null;
			int identify = protocolStream.readInt();			
			if (identify != HawkProtocolManager.getInstance().getProtocolIdentify()) {
				throw new HawkException(String.format("protocol identify verify failed, identify: %d", identify));
			}
			int type = protocolStream.readInt();
			int size = protocolStream.readInt();
			int reserve = protocolStream.readInt();
			int crc = protocolStream.readInt();
			// protocol size verify
			if (protocolStream.remaining() >= size) {
				protocol = HawkProtocol.valueOf(type).setReserve(reserve);
				if (size > 0) {
					byte[] datas = protocolStream.popBytes(size);
					protocol.writeData(datas);
				}
				// The crc is checked only after the body is written, so a mismatch is thrown here
				// and caught below, which rolls back and throws it on.
				if (!protocol.checkCrc(crc)) {
					throw new HawkException(String.format("protocol crc verify failed, type: %d", type));
				}
				return protocol;
			} else {
				// invalid data frame, rollback
				protocolStream.rollback();
				return null;
			}
		} catch (Exception e) {
			// Any failure, including a bad identify, rewinds to the mark and is thrown, so the
			// caller can tell a bad frame from an incomplete one.
			protocolStream.rollback();
			throw e;
		}
	}
	
	/**
	 * protocol zlib压缩
	 * 
	 * @param protocol
	 */
	public static HawkProtocol zlibCompress(HawkProtocol protocol, int reserveFlag) {
		try {
			// Empty protocols are returned unchanged and keep their old reserve value, so the flag
			// marks only compressed bodies.
			if (protocol.getSize() > 0) {
				byte[] compressMsg = HawkZlib.zlibDeflate(protocol.getData());
				protocol.writeData(compressMsg);
				protocol.setReserve(reserveFlag);
			}
			return protocol;
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return null;
	}
}
