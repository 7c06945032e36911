package org.zalvilor.actionlog;

/**
 * 行为日志参数: one named value of a HawkActionLog entry
 */
public class LogParams {
	/**
	 * 参数名
	 */
	private final String name;
	/**
	 * 参数值
	 */
	private final Object value;
	
	private LogParams(String name, Object value) {
		this.name = name;
		this.value = value;
	}
	
	/**
	 * 创建日志参数
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	public static LogParams valueOf(String name, Object value) {
		return new LogParams(name, value);
	}
	
	/**
	 * 获取参数名
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 获取参数值文本
	 * 
	 * @return null when the value is null
	 */
	public String getStringValue() {
		// A null value stays null rather than becoming the text "null", which
		// String.valueOf(Object) would give.
		return value == null ? null : String.valueOf(value);
	}
}
