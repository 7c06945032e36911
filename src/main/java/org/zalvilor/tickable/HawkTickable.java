/*
 * Base for objects a tickable container calls through onTick. Each has an enable flag, true by
 * default, which the container checks before calling, and a name that defaults to the class's
 * simple name.
 */
package org.zalvilor.tickable;

import org.zalvilor.os.HawkOSOperator;

/**
 * 计时器任务基类
 */
public abstract class HawkTickable {
	
	boolean tickable = true;
	
	String tickName = null;
	
	public abstract void onTick();
	
	public HawkTickable() {
		this.tickName = this.getClass().getSimpleName();
	}
	
	/**
	 * A null or empty name falls back to the simple class name; setName does no such fallback.
	 */
	public HawkTickable(String name) {
		this.tickName = name;
		if (HawkOSOperator.isEmptyString(this.tickName)) {
			this.tickName = this.getClass().getSimpleName();
		}
	}
	
	/**
	 * 返回计时器名字
	 * 
	 * @return
	 */
	public String getName() {
		return this.tickName;
	}
	
	public void setName(String tickName) {
		this.tickName = tickName;
	}
	
	/**
	 * 返回该计时器是否有效
	 * 
	 * @return
	 */
	public boolean isTickable() {
		return tickable;
	}
	
	/**
	 * 设置计时器是否有效
	 * 
	 * @param tickable
	 */
	public void setTickable(boolean tickable) {
		this.tickable = tickable;
	}
}
