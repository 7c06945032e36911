/*
 * Runs a future message on a task thread. It marks the future started, dispatches the message to
 * xid, copies the message's result into the future and finishes it, which wakes any caller blocked
 * in get.
 */
package org.zalvilor.task;

import org.zalvilor.app.HawkApp;
import org.zalvilor.log.HawkLog;
import org.zalvilor.msg.HawkFutureMsg;
import org.zalvilor.os.HawkException;
import org.zalvilor.thread.HawkTask;
import org.zalvilor.xid.HawkXID;

public class HawkFutureTask<T> extends HawkTask {
	/**
	 * 异步任务所属对象
	 */
	private HawkXID xid;
	/**
	 * 异步future消息
	 */
	private HawkFutureMsg<T> msg;
	/**
	 * 消息处理结果
	 */
	private HawkFuture<T> future;
	
	/**
	 * 构造方法
	 * 
	 * @param xid
	 * @param msg
	 */
	public HawkFutureTask(HawkXID xid, HawkFutureMsg<T> msg) {
		this.msg = msg;
		this.xid = xid;
		this.future = new HawkFuture<T>();
	}
	
	/**
	 * 获取任务对应的future
	 * 
	 * @return
	 */
	public HawkFuture<T> getFuture() {
		return future;
	}
	
	@Override
	public Object run() {
		try {
			// 标记异步任务开始, a cancelled future is not dispatched
			if (!future.start()) {
				return null;
			}
			// 调用消息处理
			HawkException.updateObjId(xid);
			boolean dispatchOK = HawkApp.getInstance().dispatchMsg(xid, msg);
			// The result is stored before finish() so that a woken waiter reads it; finish happens
			// even when dispatch reports failure.
			future.setResult(msg.getResult());
			future.finish();
			
			if (!dispatchOK) {
				HawkLog.errPrintln("dispatch future message failed, typeId: {}, clsName: {}", msg.getTypeId(), msg.getClsName());						
			}
		} catch (Exception e) {
			HawkException.catchException(e);
			if (future != null) {
				// Marks the future over and wakes waiters; get then returns whatever result was
				// set, or null if none was.
				future.exception();
			}
		}		
		return null;
	}
}
