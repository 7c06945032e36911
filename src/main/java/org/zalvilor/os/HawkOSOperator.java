package org.zalvilor.os;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.servlet.http.HttpServletRequest;

import org.zalvilor.cryption.HawkMd5;
import org.zalvilor.log.HawkLog;

/**
 * Operating system helpers: files, process, threads, sleeping and small hashes.
 */
public class HawkOSOperator {
	/**
	 * Directory under the work path holding native libraries
	 */
	private static final String LIB_DIR = "lib";

	/**
	 * Pause of sleep(), in milliseconds
	 */
	private static final long SHORT_SLEEP_MS = 10;

	/**
	 * Whether a string is null or empty
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Add the "lib" directory of the work path to the native library paths (java.library.path
	 * and jna.library.path), once.
	 */
	public static void installLibPath() {
		// getWorkPath always ends with a separator, so this yields "<work path>/lib".
		String libPath = getWorkPath() + LIB_DIR;
		addPathProperty("java.library.path", libPath);
		addPathProperty("jna.library.path", libPath);
	}

	/**
	 * Append a path to a path-list system property unless it is already there
	 * 
	 * @param key
	 * @param path
	 */
	private static void addPathProperty(String key, String path) {
		String value = System.getProperty(key);
		if (isEmptyString(value)) {
			System.setProperty(key, path);
			return;
		}

		// Entries are compared as exact strings, so "lib" and "lib/" count as different paths and
		// both would be kept.
		for (String item : value.split(File.pathSeparator)) {
			if (item.equals(path)) {
				return;
			}
		}
		System.setProperty(key, value + File.pathSeparator + path);
	}

	/**
	 * Create a directory and its missing parents
	 * 
	 * @param path
	 * @return true if the directory exists afterwards
	 */
	public static boolean createDir(String path) {
		if (isEmptyString(path)) {
			return false;
		}

		File dir = new File(path);
		// mkdirs returns false for a directory that already exists, so that case is answered here
		// first.
		if (dir.isDirectory()) {
			return true;
		}
		return dir.mkdirs();
	}

	/**
	 * Log the operating system and JVM; the full system properties and environment go to the
	 * debug level, since they may hold secrets.
	 */
	public static void printOsEnv() {
		HawkLog.logPrintln("os: {} {} {}, java: {} {}, pid: {}, work path: {}", System.getProperty("os.name"),
				System.getProperty("os.version"), System.getProperty("os.arch"), System.getProperty("java.version"),
				System.getProperty("java.vm.name"), getProcessId(), getWorkPath());

		for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
			HawkLog.debugPrintln("property: {}={}", entry.getKey(), entry.getValue());
		}

		for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
			HawkLog.debugPrintln("env: {}={}", entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Delete a file
	 * 
	 * @param filePath
	 * @return true if the file was deleted
	 */
	public static boolean osDeleteFile(String filePath) {
		// Returns false both when the delete fails and when the file does not exist.
		return new File(filePath).delete();
	}

	/**
	 * Whether a file or directory exists
	 * 
	 * @param filePath
	 * @return
	 */
	public static boolean existFile(String filePath) {
		return new File(filePath).exists();
	}

	/**
	 * Working directory of the process, ending with a separator
	 * 
	 * @return
	 */
	public static String getWorkPath() {
		String workPath = System.getProperty("user.dir");
		// A root work path such as "/" already ends with the separator and is left as it is.
		if (!workPath.endsWith(File.separator)) {
			workPath += File.separator;
		}
		return workPath;
	}

	/**
	 * Write a text to a file in UTF-8, replacing its content
	 * 
	 * @param content
	 * @param filePath
	 * @return true on success
	 */
	public static boolean saveAsFile(String content, String filePath) {
		try {
			// The file is created or truncated. A missing parent directory makes this fail, and
			// the method then returns false.
			Files.write(new File(filePath).toPath(), content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			HawkException.catchException(e, filePath);
		}
		return false;
	}

	/**
	 * Read a whole UTF-8 text file
	 * 
	 * @param filePath
	 * @return
	 * @throws IOException
	 */
	public static String readTextFile(String filePath) throws IOException {
		return new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Id of this process
	 * 
	 * @return
	 */
	public static int getProcessId() {
		// the runtime name is "pid@host"
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// Needs the "pid@host" form; a name without '@' makes substring throw.
		return Integer.parseInt(name.substring(0, name.indexOf('@')));
	}

	/**
	 * Id of the current thread
	 * 
	 * @return
	 */
	public static long getThreadId() {
		return Thread.currentThread().getId();
	}

	/**
	 * Sleep the current thread
	 * 
	 * @param ms
	 */
	public static void osSleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so callers and their loops can still see the
			// interrupt; the sleep just ends early.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Short fixed sleep, for waiting loops
	 */
	public static void sleep() {
		osSleep(SHORT_SLEEP_MS);
	}

	/**
	 * Random UUID text
	 * 
	 * @return
	 */
	public static String randomUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * SHA-256 of the UTF-8 bytes of a text, as lower-case hex
	 * 
	 * @param text
	 * @return null on failure
	 */
	public static String sha256(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HawkMd5.md5BytesToHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			HawkException.catchException(e);
		}
		return null;
	}

	/**
	 * CRC32 of a byte array
	 * 
	 * @param bytes
	 * @return
	 */
	public static int calcCrc(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		// The cast keeps the low 32 bits, so checksums above Integer.MAX_VALUE become negative,
		// e.g. 0xFFFFFFFF gives -1.
		return (int) crc.getValue();
	}

	/**
	 * Client address of an http request, taken from the proxy headers when a proxy set them
	 * 
	 * @param request
	 * @return
	 */
	public static String getHttpIpAddr(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		// "unknown" is treated like a missing header.
		if (!isEmptyString(ip) && !"unknown".equalsIgnoreCase(ip)) {
			// the first entry of the list is the original client
			int index = ip.indexOf(',');
			return index >= 0 ? ip.substring(0, index).trim() : ip.trim();
		}

		ip = request.getHeader("X-Real-IP");
		if (!isEmptyString(ip) && !"unknown".equalsIgnoreCase(ip)) {
			return ip;
		}

		return request.getRemoteAddr();
	}
}
