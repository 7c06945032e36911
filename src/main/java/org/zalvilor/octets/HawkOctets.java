package org.zalvilor.octets;

/**
 * Growable byte array: bytes are appended at the end, the backing array grows as needed.
 */
public class HawkOctets {
	/**
	 * Initial capacity in bytes
	 */
	private static final int DEFAULT_CAPACITY = 1024;
	
	/**
	 * Backing array
	 */
	private byte[] buffer;
	/**
	 * Number of bytes added
	 */
	private int size;
	
	/**
	 * Constructor
	 */
	public HawkOctets() {
		this.buffer = new byte[DEFAULT_CAPACITY];
		this.size = 0;
	}
	
	/**
	 * Appends bytes
	 * 
	 * @param bytes source array
	 * @param offset first byte to append
	 * @param length number of bytes to append
	 */
	public void add(byte[] bytes, int offset, int length) {
		if (size + length > buffer.length) {
			// Doubles until everything fits. For example, with capacity 1024, size 1000 and 3000
			// bytes to add, 2048 is too small, so the new capacity is 4096.
			int capacity = buffer.length * 2;
			while (capacity < size + length) {
				capacity *= 2;
			}
			
			byte[] newBuffer = new byte[capacity];
			System.arraycopy(buffer, 0, newBuffer, 0, size);
			buffer = newBuffer;
		}
		
		// offset and length must lie within bytes; otherwise arraycopy throws and nothing is
		// added.
		System.arraycopy(bytes, offset, buffer, size, length);
		size += length;
	}
	
	/**
	 * Backing array: the added bytes start at index 0, the array may be longer than them
	 * 
	 * @return
	 */
	public byte[] getByteArray() {
		return buffer;
	}
}
