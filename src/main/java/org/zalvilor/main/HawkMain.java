/*
 * Program entry: installs the library path first, sets the protocol identify code on
 * HawkProtocolManager, then inits and runs a test case if initTestCase returns one.
 */
package org.zalvilor.main;

import org.zalvilor.net.protocol.HawkProtocolManager;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.test.HawkTestCase;

/**
 * Hawk引擎程序入口
 * 
 */
public class HawkMain {
	
	/**
	 * 初始化测试用例
	 * 
	 * @return
	 */
	static HawkTestCase initTestCase() {
		// Returning null makes main skip the test-case step.
		return null;
	}
	
	/**
	 * 程序入口方法
	 * @param args
	 */
	public static void main(String[] args) {
		// 先安装lib包依赖
		HawkOSOperator.installLibPath();
		
		// 设置通信协议识别码
		HawkProtocolManager.getInstance().setProtocolIdentify(0x00EFBBBF);
		
		// 初始化测试用例
		HawkTestCase testcase = initTestCase();
		if (testcase != null) {
			// 测试用例初始化
			testcase.init();
			// 执行测试用例
			testcase.run();
		}
	}
}
