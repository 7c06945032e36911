/*
 * Compresses a whole byte array in one call into zlib format, draining the deflater through a
 * fixed buffer.
 */
package org.zalvilor.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Zlib (RFC 1950) compression.
 */
public class HawkZlib {
	/**
	 * Compress bytes to the zlib format
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] zlibDeflate(byte[] data) {
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(data);
			// finish marks all input as given, so the loop ends once the output is complete.
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
			byte[] buffer = new byte[4096];
			while (!deflater.finished()) {
				int len = deflater.deflate(buffer);
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}
}
