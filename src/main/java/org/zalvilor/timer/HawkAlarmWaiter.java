package org.zalvilor.timer;

import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkTime;

/**
 * 闹钟等待器
 *
 */
public class HawkAlarmWaiter implements Runnable {
	/**
	 * 定时器管理器
	 */
	protected HawkTimerManager timerManager;
	/**
	 * 线程
	 */
	protected Thread thread;
	/**
	 * 休眠等待时间
	 */
	private long sleepUntil = -1;
	/**
	 * 是否关闭等待
	 */
	private volatile boolean shutdown = false;

	/**
	 * 构造函数
	 * 
	 * @param timerManager
	 * @param isDaemon
	 * @param waiterName
	 */
	public HawkAlarmWaiter(HawkTimerManager timerManager, boolean isDaemon, String waiterName) {
		// The polling thread starts here, before the constructor returns, so run() may already
		// read timerManager; it must be assigned first.
		this.timerManager = timerManager;
		thread = new Thread(this, waiterName);
		thread.setDaemon(isDaemon);
		thread.start();
	}

	/**
	 * 更新休眠时间
	 * 
	 * @param sleepUntil
	 */
	public synchronized void update(long sleepUntil) {
		this.sleepUntil = sleepUntil;
	}

	/**
	 * 重启等待
	 * 
	 * @param sleepUntil
	 */
	public synchronized void restart(long sleepUntil) {
		this.sleepUntil = sleepUntil;
	}

	/**
	 * 停止等待
	 */
	public synchronized void stop() {
		shutdown = true;
	}

	@Override
	public void run() {
		while (!shutdown) {
			try {
				Thread.sleep(500);
				if (shutdown) {
					break;
				}
				// Fires up to one second early, and at most once per scheduled time, because
				// sleepUntil is reset to -1 before ringing. Checks happen every 500 ms, so ringing
				// can lag by about that much. Read and reset under the lock, so a time given by
				// update or restart in between is not lost.
				boolean ring = false;
				synchronized (this) {
					if (sleepUntil >= 0 && sleepUntil - HawkTime.getMillisecond() < 1000) {
						sleepUntil = -1;
						ring = true;
					}
				}
				if (ring) {
					timerManager.ringNextAlarm();
				}
			} catch (InterruptedException e) {
				HawkException.catchException(e);
				continue;
			}
		}
	}

}
