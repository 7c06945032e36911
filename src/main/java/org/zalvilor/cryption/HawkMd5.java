package org.zalvilor.cryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex text.
 */
public class HawkMd5 {
	/**
	 * Hex digits
	 */
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * New MD5 digest; every Java platform must provide MD5
	 * 
	 * @return
	 */
	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Not expected to happen, since every Java platform must provide MD5. It is rethrown
			// unchecked so callers need no catch.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * MD5 of a byte array
	 * 
	 * @param bytes
	 * @return 32 lower-case hex chars
	 */
	public static String makeMD5(byte[] bytes) {
		MessageDigest digest = newDigest();
		return md5BytesToHexString(digest.digest(bytes));
	}

	/**
	 * MD5 of a file's content
	 * 
	 * @param file
	 * @return 32 lower-case hex chars
	 * @throws IOException
	 */
	public static String makeMD5(File file) throws IOException {
		MessageDigest digest = newDigest();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 only at end of file, and with a non-empty buffer it never returns 0,
			// so > 0 stops the loop only at the end.
			while ((len = in.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
		}
		return md5BytesToHexString(digest.digest());
	}

	/**
	 * Digest bytes as lower-case hex text
	 * 
	 * @param bytes
	 * @return
	 */
	public static String md5BytesToHexString(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask is needed after the shift because a negative byte sign-extends: (byte) 0xA5
			// >> 4 is -6, and -6 & 0x0f is 10, which gives 'a'.
			chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
		}
		return new String(chars);
	}
}
