package org.zalvilor.os;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Logic clock of the app: system time plus a configurable offset.
 */
public class HawkTime {
	/**
	 * Format of formatNowTime
	 */
	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Offset of the logic time to the system time, in milliseconds
	 */
	private static volatile long msOffset = 0;

	/**
	 * Set the offset of the logic time to the system time
	 * 
	 * @param ms
	 */
	public static void setMsOffset(long ms) {
		// The offset may be negative. Being volatile, it is seen by other threads on their next
		// read.
		msOffset = ms;
	}

	/**
	 * Current logic time in milliseconds
	 * 
	 * @return
	 */
	public static long getMillisecond() {
		return System.currentTimeMillis() + msOffset;
	}

	/**
	 * Current logic time in seconds
	 * 
	 * @return
	 */
	public static int getSeconds() {
		// Truncates toward zero: 1999 ms gives 1 s.
		return (int) (getMillisecond() / 1000L);
	}

	/**
	 * Current logic time as "yyyy-MM-dd HH:mm:ss" in the system time zone
	 * 
	 * @return
	 */
	public static String formatNowTime() {
		// The offset also applies here, so the formatted text shows logic time rather than system
		// time.
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(getMillisecond()), ZoneId.systemDefault()).format(TIME_FORMATTER);
	}
}
