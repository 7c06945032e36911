package org.zalvilor.tickable;

import org.zalvilor.os.HawkTime;

/**
 * 定时tick任务基类
 */
public abstract class  HawkPeriodTickable extends HawkTickable {
	/**
	 * 上次tick的时间
	 */
	protected long lastTickTime;
	/**
	 * tick周期(毫秒)
	 */
	protected long tickPeriod;
	
	/**
	 * 构造函数
	 * 
	 * @param tickPeriod 间隔毫秒
	 */
	public HawkPeriodTickable(long tickPeriod) {
		this.tickPeriod = tickPeriod;
	}
	
	/**
	 * 构造函数
	 * 
	 * @param name
	 * @param tickPeriod 间隔毫秒
	 */
	public HawkPeriodTickable(String name, long tickPeriod) {
		super(name);
		this.tickPeriod = tickPeriod;
	}

	/**
	 * 构造函数
	 * 
	 * @param tickPeriod 间隔毫秒
	 * @param delayTime 延迟启动毫秒数
	 */
	public HawkPeriodTickable(long tickPeriod, long delayTime) {
		this.tickPeriod = tickPeriod;
		if (delayTime > 0) {
			// Backdates the last tick so the first one fires after delayTime, e.g. now 1000, delay
			// 500, period 200 gives 1300, first tick at 1500.
			this.lastTickTime = HawkTime.getMillisecond() + delayTime - tickPeriod;
		}
	}
	
	/**
	 * 构造函数
	 * 
	 * @param name
	 * @param tickPeriod 间隔毫秒
	 * @param delayTime 延迟启动毫秒数
	 */
	public HawkPeriodTickable(String name, long tickPeriod, long delayTime) {
		super(name);
		this.tickPeriod = tickPeriod;
		if (delayTime > 0) {
			this.lastTickTime = HawkTime.getMillisecond() + delayTime - tickPeriod;
		}
	}
	
	@Override
	public void onTick() {
		// 周期
		long currTime = HawkTime.getMillisecond();
		// lastTickTime defaults to 0, so without a delay the first onTick fires at once.
		if (currTime >= lastTickTime + tickPeriod) {
			lastTickTime = currTime;
			onPeriodTick();
		}
	}
	
	public long getTickPeriod() {
		return tickPeriod;
	}
	
	/**
	 * 到达tick周期调用
	 */
	public abstract void onPeriodTick();
}
