package org.zalvilor.thread;

/**
 * Base of thread tasks
 * 
 * A unit of work for a HawkThreadPool. The pool thread stamps the start and end times around
 * run() and calls clear() after it.
 */
public abstract class HawkTask {
	/**
	 * Enqueue time
	 */
	protected long enqueueTime;
	/**
	 * Start time
	 */
	protected long startTime;
	/**
	 * End time
	 */
	protected long endTime;
	/**
	 * Task type name, null for the class's simple name
	 */
	protected String typeName;
	/**
	 * Priority, a greater value runs earlier among the tasks queued on one thread
	 */
	protected int priority;
	/**
	 * Task owner, tasks of one owner posted to one thread run in order
	 */
	protected int taskOwner;
	/**
	 * Must run, such a task still runs when its pool closes; the others are dropped then
	 */
	protected boolean mustRun;

	public HawkTask() {
	}

	/**
	 * Run the task
	 * 
	 * @return the task's result, null when it has none
	 */
	public abstract Object run();

	/**
	 * Clean up after the task has run
	 */
	public void clear() {
	}

	/**
	 * Task description
	 * 
	 * @return
	 */
	public String desc() {
		return getTypeName();
	}

	public long getEnqueueTime() {
		return enqueueTime;
	}

	public void setEnqueueTime(long enqueueTime) {
		this.enqueueTime = enqueueTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Wait time: start time minus enqueue time
	 * 
	 * @return
	 */
	public long getWaitTime() {
		// HawkThread stamps start and end only for the tasks it runs itself, not for a
		// HawkDelayTask. Before run() the start time is still 0.
		return startTime - enqueueTime;
	}

	/**
	 * Cost time: end time minus start time
	 * 
	 * @return
	 */
	public long getCostTime() {
		// When run() throws, the end time is never stamped, so this difference is not the run's
		// cost.
		return endTime - startTime;
	}

	/**
	 * Get the task type name, never null
	 * 
	 * @return the name set, else the class's simple name (the full name for an anonymous class)
	 */
	public String getTypeName() {
		if (typeName != null) {
			return typeName;
		}
		String name = getClass().getSimpleName();
		// An anonymous class has an empty simple name, so it falls back to a name like "Outer$1".
		return name.isEmpty() ? getClass().getName() : name;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getTaskOwner() {
		return taskOwner;
	}

	public void setTaskOwner(int taskOwner) {
		this.taskOwner = taskOwner;
	}

	public boolean isMustRun() {
		return mustRun;
	}

	public void setMustRun(boolean mustRun) {
		this.mustRun = mustRun;
	}
}
