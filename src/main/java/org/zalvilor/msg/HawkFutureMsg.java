/*
 * Message that also carries a typed result, which stays null until setResult stores one for
 * getResult to return.
 */
package org.zalvilor.msg;

/**
 * future消息封装类
 *
 * @param <R>
 */
public abstract class HawkFutureMsg<R> extends HawkMsg {
	/**
	 * 消息执行结果
	 */
	private R result;

	public HawkFutureMsg(int type) {
		super(type);
	}
	
	public void setResult(R result) {
		this.result = result;
	}

	public R getResult() {
		return result;
	}
}
