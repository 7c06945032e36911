/*
 * Encrypts bytes with DES into a Base64 string, and decrypts such a string back to bytes. The key
 * is taken from the bytes of a key string. The public methods do the Base64 step and pass the
 * bytes to private byte-array overloads, which build the key and the cipher anew on every call.
 */
package org.zalvilor.security.data;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.zalvilor.cryption.HawkBase64;

public class HawkSecurityDES {
	private final static String ALGORITHM = "DES";
	
	/**
	 * The key string becomes bytes in the platform default charset, so both sides must encode the
	 * key the same way.
	 */
	public static String encrypt(byte[] data, String rawKey) throws Exception {
		byte[] encData = encrypt(data, rawKey.getBytes());
		return HawkBase64.encode(encData);
	}
	
	/**
	 * Expects data to hold the Base64 text that encrypt returns. It becomes a String in the
	 * default charset before decoding.
	 */
	public static byte[] decrypt(byte[] data, String rawKey) throws Exception {
		byte[] encData = HawkBase64.decode(new String(data));
		return decrypt(encData, rawKey.getBytes());
	}
	
	private static byte[] encrypt(byte[] data, byte[] rawKey) throws Exception {
		SecureRandom secureRand = new SecureRandom();
		// DESKeySpec reads only the first 8 key bytes and throws if fewer are given; a
		// 10-character ASCII key uses its first 8 characters.
		DESKeySpec keySpec = new DESKeySpec(rawKey);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
		SecretKey securekey = keyFactory.generateSecret(keySpec);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, securekey, secureRand);
		return cipher.doFinal(data);
	}

	private static byte[] decrypt(byte[] data, byte[] rawKey) throws Exception {
		SecureRandom secureRand = new SecureRandom();
		DESKeySpec keySpec = new DESKeySpec(rawKey);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
		SecretKey securekey = keyFactory.generateSecret(keySpec);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, securekey, secureRand);
		return cipher.doFinal(data);
	}
}
