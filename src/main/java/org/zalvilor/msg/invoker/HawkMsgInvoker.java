/*
 * Base for message handlers: a subclass implements onMessage for one message type id and reads
 * optional constructor arguments back by position through getParam.
 */
package org.zalvilor.msg.invoker;

import org.zalvilor.app.HawkAppObj;
import org.zalvilor.msg.HawkMsg;

public abstract class HawkMsgInvoker extends HawkInvoker {
	/**
	 * 处理的消息类型 0:默认其他
	 */
	protected int msgTypeId;
	/**
	 * 扩展参数
	 */
	protected Object[] params;
	
	public HawkMsgInvoker() {
	}
	
	public HawkMsgInvoker(Object... params) {
		this.params = params;
	}
	
	public int getMsgTypeId() {
		return msgTypeId;
	}

	public void setMsgTypeId(int msgTypeId) {
		this.msgTypeId = msgTypeId;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getParam(int idx) {
		// The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
		// assignment; after the no-arg constructor params is null and any index throws
		// NullPointerException.
		return (T)params[idx];
	}

	/**
	 * 消息处理
	 * 
	 * @param app
	 * @param message
	 * @return
	 */
	public abstract boolean onMessage(HawkAppObj app, HawkMsg message);
	
}
