/*
 * Keeps a concurrent set of tickables and, on each onTick call, runs every enabled one in turn, at
 * most once per tickPeriod milliseconds. Each tickable is timed on its own; one taking over 160 ms
 * is logged and recorded with the profiler. An exception from one tickable is logged without
 * stopping the rest. The task manager sets tickPeriod on each worker thread's container.
 */
package org.zalvilor.tickable;

import java.util.Iterator;
import java.util.Set;

import org.zalvilor.collection.ConcurrentHashSet;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.os.HawkTime;
import org.zalvilor.profiler.HawkProfilerAnalyzer;

/**
 * 每个线程自己的计时器, 容器
 */
public class HawkTickableContainer {
	// 默认开启计时器
	protected boolean tickEnable = true;
	// tick周期(毫秒), 0表示无限制  
	protected int tickPeriod;
	// 上次tick的时间
	protected long lastTickTime;
	// 计时器列表
	protected Set<HawkTickable> tickables = new ConcurrentHashSet<HawkTickable>();
	
	/**
	 * 构造函数
	 */
	public HawkTickableContainer() {
		
	}

	/**
	 * 计时器是否开启
	 * 
	 * @return
	 */
	public boolean isTickEnable() {
		return tickEnable;
	}

	/**
	 * 设置计时器是否开启
	 * 
	 * @param tickEnable
	 */
	public void setTickEnable(boolean tickEnable) {
		this.tickEnable = tickEnable;
	}

	/**
	 * 获取tick周期间隔
	 * 
	 * @return
	 */
	public int getTickPeriod() {
		return tickPeriod;
	}

	/**
	 * 设置tick周期时间
	 * 
	 * @param tickPeriod
	 */
	public void setTickPeriod(int tickPeriod) {
		this.tickPeriod = tickPeriod;
	}

	/**
	 * 获取计时器列表
	 * 
	 * @return
	 */
	public Set<HawkTickable> getTickables() {
		return tickables;
	}
	
	/**
	 * 添加计时器
	 * 
	 * @param tickable
	 */
	public void addTickable(HawkTickable tickable) {
		// Null is ignored; adding an equal tickable again keeps a single entry in the set.
		if (tickable != null) {
			tickables.add(tickable);
		}
	}
	
	/**
	 * 移除计时器
	 * 
	 * @param tickable
	 */
	public void removeTickable(HawkTickable tickable) {
		if (tickable != null) {
			tickables.remove(tickable);
		}
	}
	
	/**
	 * 移除计时器
	 * 
	 * @param name
	 */
	public void removeTickable(String name) {
		Iterator<HawkTickable> iterator = tickables.iterator();
		while (iterator.hasNext()) {
			try {
				HawkTickable tickable = iterator.next();
				// Removes every tickable with that name, not just the first; a tickable whose
				// getName returns null throws here, which is caught so the scan goes on.
				if (tickable != null && tickable.getName().equals(name)) {
					iterator.remove();
				}
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
	}
	
	/**
	 * 清除计时器
	 * 
	 */
	public void clearTickable() {
		tickables.clear();
	}
	
	/**
	 * 执行计时器tick
	 * 
	 * @return
	 */
	public boolean onTick() {
		// A disabled or empty container returns true at once and leaves lastTickTime unchanged.
		if (tickEnable && tickables.size() > 0) {
			long currTime = HawkTime.getMillisecond();
			// 周期
			if (currTime < lastTickTime + tickPeriod) {
				return true;
			}
			
			lastTickTime = currTime;
			
			long startTime = currTime;
			long costtime = 0;
			for (HawkTickable tickable : tickables) {
				try {
					if (!tickable.isTickable()) {
						continue;
					}
					
					tickable.onTick();
					
					// cost time check
					long now = HawkTime.getMillisecond();
					costtime = now - startTime;
					// startTime moves to now after each tickable, so costtime covers that tickable
					// alone; for example, ending at 1000 and then 1200 gives 200, which is logged.
					if (costtime > 160) {
						String tickableName =  HawkOSOperator.isEmptyString(tickable.getName()) ? tickable.getClass().getName() : tickable.getName();
						// A fixed package prefix is stripped only to shorten the logged and
						// profiled name.
						tickableName = tickableName == null ? "null" : tickableName.replace("com.hawk.game.", "");
						HawkLog.logPrintln("tickable container tick, costtime: {}, tickable name: {}", costtime, tickableName);
						HawkProfilerAnalyzer.getInstance().addMsgHandleInfo("tickable-" + tickableName, costtime);
					}
					startTime = now;
					
				} catch(Exception e) {
					HawkException.catchException(e);
				}
			}
		}
		
		return true;
	}
}
