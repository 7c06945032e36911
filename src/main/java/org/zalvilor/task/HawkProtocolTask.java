/*
 * Hands one received protocol to HawkApp for the object named by xid and logs when dispatch
 * reports failure; clear drops both references, after which run does nothing.
 */
package org.zalvilor.task;

import org.zalvilor.app.HawkApp;
import org.zalvilor.log.HawkLog;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.os.HawkException;
import org.zalvilor.thread.HawkTask;
import org.zalvilor.xid.HawkXID;

/**
 * 协议对应的任务
 */
public class HawkProtocolTask extends HawkTask{
	/**
	 * 任务所属对象
	 */
	HawkXID xid;
	/**
	 * 任务消息
	 */
	HawkProtocol protocol;

	public static HawkProtocolTask valueOf() {
		return new HawkProtocolTask();
	}

	public static HawkProtocolTask valueOf(HawkXID xid, HawkProtocol protocol) {
		HawkProtocolTask task = valueOf();
		task.setParam(xid, protocol);
		return task;
	}

	public void setParam(HawkXID xid, HawkProtocol protocol) {
		this.xid = xid;
		this.protocol = protocol;
	}
	
	@Override
	public void clear() {
		xid = null;
		protocol = null;
	}

	@Override
	public String desc() {
		if (protocol != null) {
			return "protocol: " + protocol.getType();
		}else{
			return super.desc();
		}
	}

	@Override
	public Object run() {
		try {
			// A missing or invalid target or a missing protocol is skipped silently, so a cleared
			// task runs as a no-op.
			if (null == xid || !xid.isValid() || null == protocol) {
				return null;
			}
			HawkException.updateObjId(xid);
			boolean dispatchOK = HawkApp.getInstance().dispatchProtocol(xid, protocol);
			if (!dispatchOK) {
				HawkLog.errPrintln("dispatch protocol failed, protocolId: {}", protocol.getType());						
			}	
		} catch (Exception e) {
			// Exceptions from dispatch are logged and swallowed; run returns null on every path.
			HawkException.catchException(e);
		}
		return null;
	}
}
