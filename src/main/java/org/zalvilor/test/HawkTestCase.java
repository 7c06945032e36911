package org.zalvilor.test;

/**
 * 集成测试用例
 */
public abstract class HawkTestCase {
	
	/**
	 * 初始化事件
	 * 
	 * @return
	 */
	public abstract boolean init();

	/**
	 * 测试用例启动回调
	 * 
	 * @return
	 */
	public abstract boolean run();
}
