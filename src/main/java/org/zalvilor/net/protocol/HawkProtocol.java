package org.zalvilor.net.protocol;

import org.zalvilor.net.session.HawkSession;
import org.zalvilor.os.HawkOSOperator;

/**
 * Network protocol frame: type, size, reserve, crc and body.
 * 
 * On the wire a frame is an optional identify (see HawkProtocolManager), then type, size,
 * reserve and crc as big-endian 4-byte ints, then size bytes of body. The crc is
 * HawkOSOperator.calcCrc of the body, so an empty body has the crc of an empty array.
 * 
 * One instance may be sent to many sessions: the bound session and the user data are
 * pass-through values that the last caller set.
 */
public class HawkProtocol {
	/**
	 * Body of a protocol without data
	 */
	private static final byte[] EMPTY_DATA = new byte[0];
	
	/**
	 * Protocol type
	 */
	private int type;
	/**
	 * Body size in bytes, always data.length
	 */
	private int size;
	/**
	 * Free value carried along, e.g. a compression flag
	 */
	private int reserve;
	/**
	 * Checksum of the body
	 */
	private int crc;
	/**
	 * Body
	 */
	private byte[] data;
	/**
	 * Session the protocol was last received from or sent to
	 */
	private HawkSession session;
	/**
	 * User defined data
	 */
	private Object userData;
	
	/**
	 * Builds a protocol of the given type with an empty body.
	 * 
	 * @param type
	 */
	private HawkProtocol(int type) {
		this.type = type;
		// Every constructor goes through writeData, so size and crc always match the body, even
		// when it is empty.
		writeData(EMPTY_DATA);
	}
	
	/**
	 * Protocol of type 0 with an empty body
	 * 
	 * @return
	 */
	public static HawkProtocol valueOf() {
		return new HawkProtocol(0);
	}
	
	/**
	 * Protocol of the given type with an empty body
	 * 
	 * @param type
	 * @return
	 */
	public static HawkProtocol valueOf(int type) {
		return new HawkProtocol(type);
	}
	
	/**
	 * Protocol of the given type with the given body (kept, not copied)
	 * 
	 * @param type
	 * @param data
	 * @return
	 */
	public static HawkProtocol valueOf(int type, byte[] data) {
		HawkProtocol protocol = new HawkProtocol(type);
		// Replaces the empty body set by the constructor. A null data throws, because its length
		// is read.
		protocol.writeData(data);
		return protocol;
	}
	
	/**
	 * Protocol type
	 * 
	 * @return
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Body size in bytes
	 * 
	 * @return
	 */
	public int getSize() {
		return size;
	}
	
	/**
	 * Reserve value
	 * 
	 * @return
	 */
	public int getReserve() {
		return reserve;
	}
	
	/**
	 * Sets the reserve value
	 * 
	 * @param reserve
	 * @return this, for chaining after valueOf
	 */
	public HawkProtocol setReserve(int reserve) {
		this.reserve = reserve;
		return this;
	}
	
	/**
	 * Checksum of the current body
	 * 
	 * @return
	 */
	public int getCrc() {
		return crc;
	}
	
	/**
	 * Compares a received checksum with the checksum of the current body.
	 * 
	 * @param crc
	 * @return
	 */
	public boolean checkCrc(int crc) {
		// Compares against the crc computed at the last writeData. Changing the getData() array in
		// place leaves that crc stale.
		return this.crc == crc;
	}
	
	/**
	 * The body: exactly getSize() bytes
	 * 
	 * @return
	 */
	public byte[] getData() {
		// Returns the array itself. Editing it does not update size or crc; call writeData
		// instead.
		return data;
	}
	
	/**
	 * Replaces the body (kept, not copied) and recomputes size and crc.
	 * 
	 * @param data
	 * @return
	 */
	public HawkProtocol writeData(byte[] data) {
		// data must not be null. Size and crc are recomputed on every call.
		this.data = data;
		this.size = data.length;
		this.crc = HawkOSOperator.calcCrc(data);
		return this;
	}
	
	/**
	 * Binds the session the protocol is received from or sent to.
	 * 
	 * @param session
	 * @return
	 */
	public HawkProtocol bindSession(HawkSession session) {
		// Overwrites any earlier binding, so one instance sent to many sessions keeps only the
		// last one.
		this.session = session;
		return this;
	}
	
	/**
	 * Session last bound
	 * 
	 * @return
	 */
	public HawkSession getSession() {
		return session;
	}
	
	/**
	 * Message builder the body was built from. A protocol holds raw bytes only, so this is
	 * always null.
	 * 
	 * @return
	 */
	public Object getBuilder() {
		return null;
	}
	
	/**
	 * Sets the user data
	 * 
	 * @param userData
	 */
	public void setUserData(Object userData) {
		this.userData = userData;
	}
	
	/**
	 * User data
	 * 
	 * @return
	 */
	public Object getUserData() {
		return userData;
	}
	
	@Override
	public String toString() {
		// The body is left out of the text.
		return "HawkProtocol[type=" + type + ", size=" + size + ", reserve=" + reserve + ", crc=" + crc + "]";
	}
}
