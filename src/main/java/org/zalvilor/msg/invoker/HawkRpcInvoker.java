package org.zalvilor.msg.invoker;

import java.util.Map;

import org.zalvilor.app.HawkAppObj;
import org.zalvilor.msg.HawkRpcMsg;

public abstract class HawkRpcInvoker extends HawkInvoker {
	/**
	 * 处理的消息类型 0:默认其他
	 */
	protected int msgTypeId;
	/**
	 * 执行上下文数据对象
	 */
	protected Object[] params;

	public HawkRpcInvoker() {
		
	}

	/**
	 * Keeps the varargs array as given; calling with no arguments yields an empty array, while the
	 * no-arg constructor leaves params null.
	 */
	public HawkRpcInvoker(Object... params) {
		this.params = params;
	}
	
	public int getMsgTypeId() {
		return msgTypeId;
	}

	public void setMsgTypeId(int msgTypeId) {
		this.msgTypeId = msgTypeId;
	}
	
	/**
	 * 单次消息回调
	 * 
	 * @param app
	 * @param rpcMessage
	 * @param data
	 * @return
	 */
	public abstract boolean onMessage(HawkAppObj app, HawkRpcMsg rpcMessage, Map<String, Object> data);
	
	/**
	 * rpc异步任务完成
	 * 
	 * @param app
	 * @param data
	 * @return
	 */
	public abstract boolean onComplete(HawkAppObj app, Map<String, Object> data);
	
}
