package org.zalvilor.octets;

import java.nio.ByteBuffer;

/**
 * Byte stream over a java.nio.ByteBuffer (big-endian).
 * 
 * The stream has the buffer's own modes: it is written from position 0 after clear(), flipped
 * (through getBuffer().flip()) and then read. Writes grow a full buffer; expand keeps the bytes
 * written so far and is meant for the write mode.
 */
public class HawkOctetsStream {
	/**
	 * Backing buffer, replaced when the stream grows
	 */
	private ByteBuffer buffer;
	/**
	 * Whether the buffer is allocated outside the heap
	 */
	private boolean direct;
	
	/**
	 * Creates a stream
	 * 
	 * @param capacity initial capacity in bytes
	 * @param direct direct (off-heap) buffer or heap buffer
	 * @return
	 */
	public static HawkOctetsStream create(int capacity, boolean direct) {
		return new HawkOctetsStream(capacity, direct);
	}
	
	/**
	 * Constructor
	 * 
	 * @param capacity
	 * @param direct
	 */
	private HawkOctetsStream(int capacity, boolean direct) {
		this.direct = direct;
		this.buffer = allocate(capacity);
	}
	
	/**
	 * Allocates a buffer of the stream's kind
	 * 
	 * @param capacity
	 * @return
	 */
	private ByteBuffer allocate(int capacity) {
		if (direct) {
			return ByteBuffer.allocateDirect(capacity);
		}
		return ByteBuffer.allocate(capacity);
	}
	
	/**
	 * The backing buffer itself (not a copy); a grown stream has a new one, so fetch it after
	 * every write that may grow the stream
	 * 
	 * @return
	 */
	public ByteBuffer getBuffer() {
		return buffer;
	}
	
	/**
	 * Capacity in bytes
	 * 
	 * @return
	 */
	public int capacity() {
		return buffer.capacity();
	}
	
	/**
	 * Bytes between position and limit
	 * 
	 * @return
	 */
	public int remaining() {
		return buffer.remaining();
	}
	
	/**
	 * Resets position to 0 and limit to the capacity
	 */
	public void clear() {
		buffer.clear();
	}
	
	/**
	 * Marks the current position
	 */
	public void mark() {
		buffer.mark();
	}
	
	/**
	 * Moves the position back to the last mark
	 */
	public void rollback() {
		// Throws InvalidMarkException when no mark is set.
		buffer.reset();
	}
	
	/**
	 * Grows the capacity by extraBytes, keeping the bytes before the position (write mode)
	 * 
	 * @param extraBytes
	 */
	public void expand(int extraBytes) {
		ByteBuffer newBuffer = allocate(buffer.capacity() + extraBytes);
		// flip sets the limit to the position, so bytes 0 to position are copied. The new buffer's
		// position ends right after them, ready for more writes.
		buffer.flip();
		newBuffer.put(buffer);
		// The new buffer carries no mark, so a mark set before growth cannot be rolled back to
		// afterwards. It is of the same kind, direct or heap, as before.
		buffer = newBuffer;
	}
	
	/**
	 * Makes room for the given number of bytes at the position, at least doubling the capacity
	 * 
	 * @param bytes
	 */
	private void ensureRemaining(int bytes) {
		int lack = bytes - buffer.remaining();
		if (lack > 0) {
			// For example, with capacity 16 and 2 bytes remaining, writeInt lacks 2 and grows by
			// max(2, 16) = 16, to 32.
			expand(Math.max(lack, buffer.capacity()));
		}
	}
	
	/**
	 * Reads a 4-byte int
	 * 
	 * @return
	 */
	public int readInt() {
		// Throws BufferUnderflowException when fewer than 4 bytes remain.
		return buffer.getInt();
	}
	
	/**
	 * Writes a 4-byte int, growing a full buffer
	 * 
	 * @param value
	 */
	public void writeInt(int value) {
		ensureRemaining(4);
		buffer.putInt(value);
	}
	
	/**
	 * Writes all the given bytes, growing a full buffer
	 * 
	 * @param bytes
	 */
	public void pushBytes(byte[] bytes) {
		ensureRemaining(bytes.length);
		buffer.put(bytes);
	}
	
	/**
	 * Reads the given number of bytes into a new array
	 * 
	 * @param size
	 * @return
	 */
	public byte[] popBytes(int size) {
		byte[] bytes = new byte[size];
		// Throws BufferUnderflowException when fewer than size bytes remain, and then the position
		// does not move.
		buffer.get(bytes);
		return bytes;
	}
}
