package org.zalvilor.timer;

/**
 * Timer entry
 * 
 * One alarm of the HawkTimerManager: when it rings, the listener it calls, and its repeat period.
 */
public class HawkTimerEntry {
	/**
	 * Ring time (HawkTime milliseconds)
	 */
	private long time;
	/**
	 * Repeat period in milliseconds, 0 or less: rings once
	 */
	private final long period;
	/**
	 * Listener
	 */
	final HawkTimerListener listener;

	HawkTimerEntry(long time, long period, HawkTimerListener listener) {
		this.time = time;
		this.period = period;
		this.listener = listener;
	}

	/**
	 * Get the ring time: the time this alarm rings (rang, inside handleAlarm)
	 * 
	 * @return
	 */
	public long getTime() {
		// The manager's queue orders entries by this value.
		return time;
	}

	/**
	 * Get the repeat period
	 * 
	 * @return 0 or less for an alarm that rings once
	 */
	public long getPeriod() {
		return period;
	}

	/**
	 * Only the manager calls this, while the entry is out of its queue. Changing the time of a
	 * queued entry would break the queue's order.
	 */
	void setTime(long time) {
		this.time = time;
	}
}
