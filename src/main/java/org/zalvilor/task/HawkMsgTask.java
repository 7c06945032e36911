/*
 * Delivers one message through HawkApp. RPC and notify messages go through their own dispatchers
 * to the message's target; any other message goes to every xid in a non-empty xidList or, failing
 * that, to the single xid. clear hands the message back to HawkObjectPool and drops all
 * references, so the message must not be used through this task after clear.
 */
package org.zalvilor.task;

import java.util.LinkedList;
import java.util.List;

import org.zalvilor.app.HawkApp;
import org.zalvilor.log.HawkLog;
import org.zalvilor.msg.HawkMsg;
import org.zalvilor.msg.HawkNotifyMsg;
import org.zalvilor.msg.HawkRpcMsg;
import org.zalvilor.os.HawkException;
import org.zalvilor.pool.HawkObjectPool;
import org.zalvilor.thread.HawkTask;
import org.zalvilor.xid.HawkXID;

public class HawkMsgTask extends HawkTask {
	/**
	 * 任务所属对象
	 */
	HawkXID xid;
	/**
	 * 任务消息
	 */
	HawkMsg msg;
	/**
	 * 批量分发的对象列表
	 */
	List<HawkXID> xidList;
	
	public static HawkMsgTask valueOf() {
		return new HawkMsgTask();
	}

	public static HawkMsgTask valueOf(HawkMsg msg) {
		HawkMsgTask task = valueOf();
		// The target is read from the message itself.
		task.setParam(msg.getTarget(), msg);
		return task;
	}

	public static HawkMsgTask valueOf(HawkXID xid, HawkMsg msg) {
		HawkMsgTask task = valueOf();
		task.setParam(xid, msg);
		return task;
	}
	
	public static HawkMsgTask valueOf(List<HawkXID> xidList, HawkMsg msg) {
		HawkMsgTask task = valueOf();
		task.setParam(xidList, msg);
		return task;
	}

	public HawkXID getXid() {
		return xid;
	}

	public List<HawkXID> getXidList() {
		return xidList;
	}
	
	public void setParam(HawkXID xid, HawkMsg msg) {
		this.xid = xid;
		this.msg = msg;
	}
	
	public void setParam(List<HawkXID> xidList, HawkMsg msg) {
		this.msg = msg;
		// The list is created once and refilled by copy, so later changes to the caller's list do
		// not reach the task.
		if (this.xidList == null) {
			this.xidList = new LinkedList<HawkXID>();
		}
		this.xidList.clear();
		this.xidList.addAll(xidList);
	}
	
	@Override
	public void clear() {
		if (msg != null) {
			msg.clear();
			HawkObjectPool.getInstance().returnObject(msg);
		}
		msg = null;
		xid = null;
		if (xidList != null) {
			xidList.clear();
			xidList = null;
		}
	}

	@Override
	public String desc() {
		if (msg != null) {
			return String.format("%d-%s", msg.getTypeId(), msg.getClass().getName());
		}else{
			return super.desc();
		}
	}

	@Override
	public Object run() {
		try {
			// 调用消息处理
			boolean dispatchOK = false;
			if (msg != null) {
				if (msg instanceof HawkRpcMsg) {
					HawkException.updateObjId(msg.getTarget());
					// RPC and notify dispatch return their results directly and skip the failure
					// log; the finally block still sets the message state.
					return HawkApp.getInstance().dispatchRpcMsg((HawkRpcMsg)msg);
				} else if (msg instanceof HawkNotifyMsg) {
					HawkException.updateObjId(msg.getTarget());
					return HawkApp.getInstance().dispatchNotifyMsg((HawkNotifyMsg)msg);
				} else if (xidList != null && xidList.size() > 0) {
					for (HawkXID xid : xidList) {
						HawkException.updateObjId(xid);
						// dispatchOK ends up holding only the last xid's result.
						dispatchOK = HawkApp.getInstance().dispatchMsg(xid, msg);
					}
				} else if (xid.isValid()) {
					HawkException.updateObjId(xid);
					dispatchOK = HawkApp.getInstance().dispatchMsg(xid, msg);
				}
			}
			
			if (!dispatchOK) {
				HawkLog.errPrintln("dispatch message failed, typeId: {}, clsName: {}", msg.getTypeId(), msg.getClsName());						
			}					
		} catch (Exception e) {
			HawkException.catchException(e);
		} finally {
			// Runs on every path, including the early returns and any exception above.
			if (msg != null) {
				// 标记消息处理完成
				msg.setMsgState(2);
			}
		}
		return null;
	}
}
