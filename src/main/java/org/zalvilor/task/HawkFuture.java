package org.zalvilor.task;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.zalvilor.os.HawkException;

/**
 * Future异步返回结果
 *
 * @param <T>
 */
public class HawkFuture<T> implements Future<T> {
	/**
	 * future状态定义
	 */
	static class FutureState {
		static final int NORMAL = 0; // 未开始
		static final int START = 1; // 已开始
		static final int FINISH = 2; // 已完成
		static final int CANCELLED = 3; // 被取消
		static final int EXCEPTION = 4; // 异常
	}

	/**
	 * 任务结果
	 */
	private T result = null;
	/**
	 * 当前状态
	 */
	private volatile int state = FutureState.NORMAL;
	
	/**
	 * 构造函数
	 */
	public HawkFuture() {
	}
	
	/**
	 * 是否可以启动
	 * 
	 * @return
	 */
	public boolean isCanStart() {
		// The state only moves from NORMAL to START or CANCELLED, from START to FINISH, and from
		// any state that is not over to EXCEPTION.
		return this.state == FutureState.NORMAL;
	}
	
	/**
	 * 任务异常
	 * 
	 * @return
	 */
	public boolean exception() {
		// This check is done without the lock, then repeated under it, because another thread may
		// change the state in between.
		if (isOver()) {
			return false;
		}
		
		synchronized (this) {
			boolean success = false;
			if (!isOver()) {
				success = true;
				this.state = FutureState.EXCEPTION;
			}
			
			// Wakes threads blocked in get().
			this.notifyAll();
			return success;
		}
	}
	
	/**
	 * 任务开始
	 * 
	 * @return
	 */
	public boolean start() {
		if (!isCanStart()) {
			return false;
		}
		
		synchronized (this) {
			boolean success = false;
			if (isCanStart()) {
				success = true;
				this.state = FutureState.START;
			}
			
			return success;
		}
	}
	
	/**
	 * 结束任务
	 * 
	 * @return
	 */
	public boolean finish() {
		// Only a started future can finish.
		if (state != FutureState.START) {
			return false;
		}
		
		synchronized (this) {
			boolean success = false;
			if (state == FutureState.START) {
				success = true;
				this.state = FutureState.FINISH;
			}
			
			this.notifyAll();
			return success;
		}
	}

	/**
	 * 取消任务
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Cancelling works only before start. mayInterruptIfRunning is ignored.
		if (state != FutureState.NORMAL) {
			return false;
		}
		
		synchronized (this) {
			boolean success = false;
			if (state == FutureState.NORMAL) {
				success = true;
				this.state = FutureState.CANCELLED;
			}
			
			this.notifyAll();
			return success;
		}
	}

	@Override
	public boolean isCancelled() {
		return state == FutureState.CANCELLED;
	}

	@Override
	public boolean isDone() {
		// Cancelled or failed futures are not done here; use isOver for any end state.
		return state == FutureState.FINISH;
	}

	/**
	 * 异步任务是否结束
	 * @return
	 */
	public boolean isOver() {
		return state == FutureState.FINISH || state == FutureState.CANCELLED || state == FutureState.EXCEPTION;
	}
	
	@Override
	public T get() throws InterruptedException, ExecutionException {
		if (isOver()) {
			// After a cancel or an exception the result may be null, and no ExecutionException is
			// thrown.
			return result;
		}
		
		synchronized (this) {
			while (!isOver()) {
				wait();
			}
		}

		return result;
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (isOver()) {
			return result;
		}
		
		synchronized (this) {
			// Checked again under the lock, so a finish() after the check above is not missed. A
			// single wait returns on timeout, notify or a spurious wakeup, and no
			// TimeoutException is thrown. A timeout of 0 waits until notified.
			if (!isOver()) {
				wait(unit.toMillis(timeout));
			}
		}

		return result;
	}
	
	/**
	 * 获取执行结果
	 * 
	 * @param timeout
	 * @return
	 */
	public T getResult(long timeout) {
		try {
			get(timeout, TimeUnit.MILLISECONDS);
		}catch(Exception e) {
			HawkException.catchException(e);
			return null;
		}
		
		return result;
	}
	
	/**
	 * 设置结果
	 * 
	 * @param result
	 */
	public void setResult(T result) {
		// Call this before finish(), so the volatile state write makes the result visible to
		// waiters.
		this.result = result;
	}
}
