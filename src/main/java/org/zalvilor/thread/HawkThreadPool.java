package org.zalvilor.thread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkTime;

import com.alibaba.fastjson.JSONObject;

/**
 * Task thread pool
 * 
 * A fixed set of HawkThreads, each with its own queue: a task posted to one thread index runs on
 * that thread, in order with the other tasks posted there.
 * 
 * Life cycle: initPool creates the threads, start() starts them, close() ends them. The threads
 * run nothing (no task, no tick) until the pool's loop starts: at start() when initPool was given
 * loop = true (the one-argument form), or at startLoop() when it was given false. Tasks added
 * before that wait in the queues. HawkApp's task and extra pools are created with false and loop
 * from HawkApp.run(), after the DB session factory exists; named pools and the DB pool loop at
 * once. So every pool runs its tasks, whether or not its owner ever calls startLoop().
 */
public class HawkThreadPool {
	/**
	 * Pool name
	 */
	private final String name;
	/**
	 * Threads
	 */
	private HawkThread[] threads;
	/**
	 * Released when the loop starts, or when the pool closes
	 */
	private final CountDownLatch loopLatch = new CountDownLatch(1);
	/**
	 * Started
	 */
	private volatile boolean started;
	/**
	 * Closed
	 */
	private volatile boolean closed;
	/**
	 * Next thread for a task posted to any thread
	 */
	private final AtomicInteger nextThread = new AtomicInteger();

	public HawkThreadPool(String name) {
		this.name = name;
	}

	/**
	 * Initialise the pool, looping as soon as it starts
	 * 
	 * @param threadNum
	 * @return false for threadNum 0 or less, or a pool already initialised
	 */
	public boolean initPool(int threadNum) {
		return initPool(threadNum, true);
	}

	/**
	 * Initialise the pool, non-daemon threads
	 * 
	 * @param threadNum
	 * @param loop true to loop as soon as the pool starts, false to wait for startLoop()
	 * @return
	 */
	public boolean initPool(int threadNum, boolean loop) {
		return initPool(threadNum, loop, false);
	}

	/**
	 * Initialise the pool
	 * 
	 * @param threadNum
	 * @param loop true to loop as soon as the pool starts, false to wait for startLoop()
	 * @param daemon
	 * @return
	 */
	public boolean initPool(int threadNum, boolean loop, boolean daemon) {
		// A pool is initialised only once; a second call leaves the existing threads as they are.
		if (threadNum <= 0 || threads != null) {
			return false;
		}

		threads = new HawkThread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			threads[i] = new HawkThread(this, name + "-" + i);
			threads[i].setDaemon(daemon);
		}

		if (loop) {
			// Released before the threads exist, so each thread passes waitLoop as soon as it
			// starts.
			loopLatch.countDown();
		}
		return true;
	}

	/**
	 * Start the threads
	 * 
	 * @return false when not initialised, already started or closed
	 */
	public boolean start() {
		// Threads start only once, and a closed pool is never started.
		if (threads == null || started || closed) {
			return false;
		}
		started = true;
		for (HawkThread thread : threads) {
			thread.start();
		}
		return true;
	}

	/**
	 * Start the loop: the threads start running tasks and ticking; no effect once looping
	 * 
	 * @return
	 */
	public boolean startLoop() {
		// countDown on a latch already released does nothing, so repeated calls are harmless.
		loopLatch.countDown();
		return true;
	}

	/**
	 * Close the pool
	 * 
	 * New tasks are refused; each thread runs the queued tasks marked mustRun, drops the others,
	 * and ends.
	 * 
	 * @param wait true to wait until the threads have ended
	 * @return
	 */
	public boolean close(boolean wait) {
		// closed is set before the latch is released, so a thread woken here sees it and never
		// enters the loop.
		closed = true;
		loopLatch.countDown();
		// The threads of a pool that never started are never joined; the tasks queued on them are
		// neither run nor cleared.
		if (wait && started) {
			for (HawkThread thread : threads) {
				// A pool thread closing its own pool cannot wait for itself.
				if (thread == Thread.currentThread()) {
					continue;
				}
				try {
					thread.join();
				} catch (InterruptedException e) {
					HawkException.catchException(e);
				}
			}
		}
		return true;
	}

	/**
	 * Get the thread count
	 * 
	 * @return
	 */
	public int getThreadNum() {
		return threads == null ? 0 : threads.length;
	}

	/**
	 * Get a thread
	 * 
	 * @param threadIdx
	 * @return null when out of range
	 */
	public HawkThread getThread(int threadIdx) {
		if (threads == null || threadIdx < 0 || threadIdx >= threads.length) {
			return null;
		}
		return threads[threadIdx];
	}

	/**
	 * Get a thread id
	 * 
	 * @param threadIdx
	 * @return -1 when out of range
	 */
	public long getThreadId(int threadIdx) {
		HawkThread thread = getThread(threadIdx);
		return thread == null ? -1 : thread.getId();
	}

	/**
	 * Get a thread index
	 * 
	 * @param threadId
	 * @return -1 when no thread of this pool has that id
	 */
	public int getThreadIndex(long threadId) {
		// Returns -1 for a thread outside this pool, for example when checking whether the caller
		// is one of its threads.
		for (int i = 0; i < getThreadNum(); i++) {
			if (threads[i].getId() == threadId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Add a task
	 * 
	 * @param task
	 * @param threadIdx the thread to run it, -1 for any (taken in turn)
	 * @param flag unused: every caller passes false and none shows a meaning for it
	 * @return false when the pool is closed or not initialised, or the index is out of range
	 */
	public boolean addTask(HawkTask task, int threadIdx, boolean flag) {
		if (task == null || closed || threads == null) {
			return false;
		}

		if (threadIdx < 0) {
			// floorMod keeps the index in range after the counter wraps. With 3 threads, a counter
			// of Integer.MIN_VALUE gives index 1.
			threadIdx = Math.floorMod(nextThread.getAndIncrement(), threads.length);
		}

		HawkThread thread = getThread(threadIdx);
		if (thread == null) {
			return false;
		}

		// The enqueue time is stamped at posting, so getWaitTime includes the time spent before
		// the loop started.
		task.setEnqueueTime(HawkTime.getMillisecond());
		thread.addTask(task);
		return true;
	}

	/**
	 * Get the number of waiting tasks
	 * 
	 * @return the tasks queued on all threads
	 */
	public long getWaitTaskCount() {
		long count = 0;
		for (int i = 0; i < getThreadNum(); i++) {
			count += threads[i].getAmassTaskCnt(null);
		}
		return count;
	}

	/**
	 * Get the status description
	 * 
	 * @return name, thread count, running flag and queued task count
	 */
	public Object getStatusDesc() {
		JSONObject status = new JSONObject();
		status.put("name", name);
		status.put("threadNum", getThreadNum());
		status.put("running", isRunning());
		status.put("waitTaskCount", getWaitTaskCount());
		return status;
	}

	/**
	 * Whether running: started, looping and not closed
	 * 
	 * @return
	 */
	public boolean isRunning() {
		// The latch count is 0 once looping, but also after close(); the closed test tells the two
		// apart.
		return started && !closed && loopLatch.getCount() == 0;
	}

	/**
	 * Whether the threads tick
	 * 
	 * @param periodMs
	 * @return true when every thread ticked within the period; each thread that did not counts
	 *         one more in its getAliveCheckDeadTimes()
	 */
	public boolean isTickAlive(long periodMs) {
		boolean alive = true;
		// Checks every thread without stopping early, so each stuck thread gets its count.
		for (int i = 0; i < getThreadNum(); i++) {
			if (!threads[i].checkTickAlive(periodMs)) {
				alive = false;
			}
		}
		return alive;
	}

	/**
	 * Block a pool thread until the loop starts or the pool closes.
	 */
	void waitLoop() {
		try {
			// An interrupt also ends this wait; the thread then ticks and runs tasks even though
			// the loop has not started.
			loopLatch.await();
		} catch (InterruptedException e) {
			HawkException.catchException(e);
		}
	}

	/**
	 * Whether closed
	 */
	boolean isClosed() {
		return closed;
	}
}
