package org.zalvilor.timer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkTime;

/**
 * Timer manager
 * 
 * Keeps the alarms by time and rings them on the thread of one HawkAlarmWaiter: the waiter calls
 * ringNextAlarm shortly before the next alarm is due, which calls the listeners of the alarms that
 * are due (at their time, or up to the waiter's 500 ms poll after it), sets a repeating alarm to
 * its next time, and gives the waiter the time of the next alarm.
 */
public class HawkTimerManager {
	/**
	 * Singleton
	 */
	private static final HawkTimerManager instance = new HawkTimerManager();
	/**
	 * Alarm waiter, null until init and after stop
	 */
	private HawkAlarmWaiter alarmWaiter;
	/**
	 * Timer entries, earliest first
	 */
	private final PriorityQueue<HawkTimerEntry> entries = new PriorityQueue<HawkTimerEntry>(16, new Comparator<HawkTimerEntry>() {
		@Override
		public int compare(HawkTimerEntry a, HawkTimerEntry b) {
			return Long.compare(a.getTime(), b.getTime());
		}
	});

	/**
	 * Get the singleton
	 * 
	 * @return
	 */
	public static HawkTimerManager getInstance() {
		return instance;
	}

	private HawkTimerManager() {
	}

	/**
	 * Initialise, starting the waiter thread; no effect when already started
	 * 
	 * @param isDaemon whether the waiter thread is a daemon
	 * @return true
	 */
	public synchronized boolean init(boolean isDaemon) {
		if (alarmWaiter == null) {
			alarmWaiter = new HawkAlarmWaiter(this, isDaemon, "HawkAlarmWaiter");
			if (!entries.isEmpty()) {
				// Alarms added before init are waited for from the start.
				alarmWaiter.restart(entries.peek().getTime());
			}
		}
		return true;
	}

	/**
	 * Stop, ending the waiter thread; the alarms are kept for a later init. Safe when never
	 * started.
	 */
	public synchronized void stop() {
		if (alarmWaiter != null) {
			alarmWaiter.stop();
			alarmWaiter = null;
		}
	}

	/**
	 * Add an alarm
	 * 
	 * @param time when the alarm rings, in HawkTime milliseconds
	 * @param period repeat period in milliseconds, 0 or less to ring once
	 * @param listener
	 * @return the alarm, the one handed to listener.handleAlarm
	 */
	public synchronized HawkTimerEntry addAlarm(long time, long period, HawkTimerListener listener) {
		HawkTimerEntry entry = new HawkTimerEntry(time, period, listener);
		entries.add(entry);
		// The new alarm is the earliest: the waiter wakes for it instead.
		if (alarmWaiter != null && entries.peek() == entry) {
			alarmWaiter.update(time);
		}
		return entry;
	}

	/**
	 * Ring the due alarms, on the waiter thread
	 */
	public void ringNextAlarm() {
		List<HawkTimerEntry> dueEntries = new ArrayList<HawkTimerEntry>();
		// now is taken once, so an alarm that falls due while the listeners run rings on the next
		// call.
		long now = HawkTime.getMillisecond();
		synchronized (this) {
			while (!entries.isEmpty() && entries.peek().getTime() <= now) {
				dueEntries.add(entries.poll());
			}
		}

		// Listeners run outside the lock, so they may add alarms.
		for (HawkTimerEntry entry : dueEntries) {
			try {
				// The listener sees the entry with the time it was due; a repeating entry is moved
				// to its next time only after this.
				entry.listener.handleAlarm(entry);
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}

		synchronized (this) {
			for (HawkTimerEntry entry : dueEntries) {
				// An alarm that rings once is not queued again and is gone after ringing.
				if (entry.getPeriod() > 0) {
					// Periods missed while the alarm waited are skipped, not rung in a burst.
					long nextTime = entry.getTime() + entry.getPeriod();
					// Example: time 1000, period 300 and now 1750 skip 1300 and 1600 and set 1900.
					// The period must be greater than 0, or this loop never ends.
					while (nextTime <= now) {
						nextTime += entry.getPeriod();
					}
					entry.setTime(nextTime);
					entries.add(entry);
				}
			}

			// The waiter cleared its time before ringing: give it the next one.
			if (alarmWaiter != null && !entries.isEmpty()) {
				// With no alarms left, the waiter is not given a new time.
				alarmWaiter.restart(entries.peek().getTime());
			}
		}
	}
}
