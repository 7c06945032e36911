package org.zalvilor.thread;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkTime;
import org.zalvilor.task.HawkDelayTask;
import org.zalvilor.tickable.HawkTickable;
import org.zalvilor.tickable.HawkTickableContainer;

/**
 * Task thread
 * 
 * One thread of a HawkThreadPool, with its own task queue and its own tickable container. Once
 * its pool's loop has started, every pass ticks the container (this is what runs HawkTickTask and
 * so every object's ticks), runs the delay tasks that are due, then takes one queued task, waiting
 * for one at most until the next tick or delay task is due.
 * 
 * Queued tasks run by priority (greater first), in posting order within one priority. A
 * HawkDelayTask handed to the thread is kept until its trigger time and run again on its period
 * while triggerTask() says so.
 */
public class HawkThread extends Thread {
	/**
	 * Longest wait for a task when the container has no tick period
	 */
	private static final long DEFAULT_WAIT_MS = 10;

	/**
	 * Owning pool
	 */
	private final HawkThreadPool threadPool;
	/**
	 * Task queue
	 */
	private final PriorityBlockingQueue<TaskEntry> taskQueue;
	/**
	 * Enqueue sequence, keeps posting order within one priority
	 */
	private final AtomicLong taskSeq = new AtomicLong();
	/**
	 * Delay tasks, ordered by trigger time; used by this thread only
	 */
	private final PriorityQueue<HawkDelayTask> delayTasks;
	/**
	 * Tickable container of the thread
	 */
	private final HawkTickableContainer tickableContainer = new HawkTickableContainer();
	/**
	 * Last tick time, 0 before the loop starts
	 */
	private volatile long lastTickTime;
	/**
	 * Times found stuck
	 */
	private final AtomicInteger aliveCheckDeadTimes = new AtomicInteger();

	/**
	 * A queued task and the order it was queued in
	 */
	private static class TaskEntry {
		final HawkTask task;
		final int priority;
		final long seq;

		TaskEntry(HawkTask task, int priority, long seq) {
			this.task = task;
			this.priority = priority;
			this.seq = seq;
		}
	}

	HawkThread(HawkThreadPool threadPool, String name) {
		super(name);
		this.threadPool = threadPool;
		// PriorityBlockingQueue keeps no order among equal elements, so the sequence number is
		// what keeps posting order within one priority.
		this.taskQueue = new PriorityBlockingQueue<TaskEntry>(64, new Comparator<TaskEntry>() {
			@Override
			public int compare(TaskEntry a, TaskEntry b) {
				if (a.priority != b.priority) {
					return Integer.compare(b.priority, a.priority);
				}
				return Long.compare(a.seq, b.seq);
			}
		});
		// Earliest trigger time first, by HawkDelayTask.compareTo.
		this.delayTasks = new PriorityQueue<HawkDelayTask>(16);
	}

	/**
	 * Add a tickable
	 * 
	 * @param tickable
	 * @return false for null
	 */
	public boolean addTickable(HawkTickable tickable) {
		if (tickable == null) {
			return false;
		}
		tickableContainer.addTickable(tickable);
		return true;
	}

	/**
	 * Get the thread's tickable container
	 * 
	 * @return
	 */
	public HawkTickableContainer getTickableContainer() {
		return tickableContainer;
	}

	/**
	 * Get the number of queued tasks
	 * 
	 * @param typeName null for all queued tasks, else only those of that type name
	 * @return
	 */
	public int getAmassTaskCnt(String typeName) {
		if (typeName == null) {
			return taskQueue.size();
		}
		int count = 0;
		for (TaskEntry entry : taskQueue) {
			if (typeName.equals(entry.task.getTypeName())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Get the times found stuck, counted by HawkThreadPool.isTickAlive
	 * 
	 * @return
	 */
	public int getAliveCheckDeadTimes() {
		return aliveCheckDeadTimes.get();
	}

	/**
	 * Queue a task; the pool has already stamped its enqueue time.
	 */
	void addTask(HawkTask task) {
		// Priority is read once here; changing it on a task that is already queued does not move
		// the task.
		taskQueue.add(new TaskEntry(task, task.getPriority(), taskSeq.incrementAndGet()));
	}

	/**
	 * Whether the thread ticked within the period; counts a failed check.
	 */
	boolean checkTickAlive(long periodMs) {
		// lastTickTime is 0 until the loop starts, so a thread still waiting for its pool's loop
		// counts as stuck.
		if (HawkTime.getMillisecond() - lastTickTime <= periodMs) {
			return true;
		}
		aliveCheckDeadTimes.incrementAndGet();
		return false;
	}

	@Override
	public void run() {
		// close() also releases this wait; the thread then skips the loop and goes straight to
		// draining.
		threadPool.waitLoop();
		while (!threadPool.isClosed()) {
			// Stamped before the tick, so a tick that never returns shows up in checkTickAlive.
			lastTickTime = HawkTime.getMillisecond();
			try {
				tickableContainer.onTick();
			} catch (Exception e) {
				HawkException.catchException(e);
			}

			runDelayTasks();

			TaskEntry entry = null;
			try {
				// An interrupt only loses this wait; the thread keeps running until the pool is
				// closed.
				entry = taskQueue.poll(getPollWaitTime(), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				HawkException.catchException(e);
			}

			if (entry != null) {
				runTask(entry.task);
			}
		}

		// Closing: the tasks that must run still run, the others and the delay tasks are dropped.
		TaskEntry entry = null;
		while ((entry = taskQueue.poll()) != null) {
			// A delay task would only be shelved by runTask, so at close it is dropped even when
			// marked mustRun.
			if (entry.task.isMustRun() && !(entry.task instanceof HawkDelayTask)) {
				runTask(entry.task);
			} else {
				entry.task.clear();
			}
		}
		for (HawkDelayTask task : delayTasks) {
			task.clear();
		}
		delayTasks.clear();
	}

	/**
	 * Run one queued task, or keep it until its trigger time if it is a delay task.
	 */
	private void runTask(HawkTask task) {
		if (task instanceof HawkDelayTask) {
			// Delay tasks are kept only in this thread's own queue, so no lock is needed.
			delayTasks.add((HawkDelayTask) task);
			return;
		}

		try {
			// clear() runs whether or not run() throws; an exception from clear() is caught too.
			task.setStartTime(HawkTime.getMillisecond());
			task.run();
			task.setEndTime(HawkTime.getMillisecond());
		} catch (Exception e) {
			HawkException.catchException(e);
		} finally {
			try {
				task.clear();
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
	}

	/**
	 * Run the delay tasks that are due; keep those that run again, drop the others.
	 */
	private void runDelayTasks() {
		long now = HawkTime.getMillisecond();
		while (!delayTasks.isEmpty() && delayTasks.peek().getTriggerTime() <= now) {
			HawkDelayTask task = delayTasks.poll();
			boolean again = false;
			try {
				again = task.triggerTask();
			} catch (Exception e) {
				// A throwing run() has not moved the trigger time, so the task is dropped rather
				// than run again at once.
				HawkException.catchException(e);
			}

			if (again) {
				delayTasks.add(task);
			} else {
				task.clear();
			}
		}
	}

	/**
	 * Wait for a task until the next tick, or the next delay task, is due.
	 */
	private long getPollWaitTime() {
		// Example: a 50 ms tick period with a delay task due in 20 ms waits 20 ms.
		long waitMs = tickableContainer.getTickPeriod() > 0 ? tickableContainer.getTickPeriod() : DEFAULT_WAIT_MS;
		if (!delayTasks.isEmpty()) {
			waitMs = Math.min(waitMs, delayTasks.peek().getTriggerTime() - HawkTime.getMillisecond());
		}
		// A delay task already past due gives a negative wait. The floor of 1 ms still makes poll
		// wait instead of returning at once.
		return Math.max(waitMs, 1);
	}
}
