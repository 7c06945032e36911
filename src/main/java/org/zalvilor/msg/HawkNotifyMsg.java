/*
 * Notify message built only through valueOf, since the constructor is private. valueOf sets type,
 * source and target, and msgCall then attaches the invoker that onMsgNotify runs. clear drops the
 * invoker along with whatever HawkMsg.clear resets.
 */
package org.zalvilor.msg;

import org.zalvilor.msg.invoker.HawkMsgInvoker;
import org.zalvilor.xid.HawkXID;

/**
 * 订阅/通知类型消息  由发布方直接投递到指定目标，不等待消息执行结果
 * 
 */
public class HawkNotifyMsg extends HawkMsg {
	/**
	 * 消息订阅者
	 */
	private HawkMsgInvoker msgInvoker;

	/**
	 * 创建一个消息实例
	 * 
	 * @param typeId
	 * @param source
	 * @param target
	 * @return
	 */
	public static HawkNotifyMsg valueOf(int typeId, HawkXID source, HawkXID target) {
		HawkNotifyMsg notifyMsg = new HawkNotifyMsg();
		notifyMsg.setTypeId(typeId);
		notifyMsg.setSource(source);
		notifyMsg.setTarget(target);
		return notifyMsg;
	}

	private HawkNotifyMsg() {
		
	}
	
	public HawkMsgInvoker getMsgInvoker() {
		return msgInvoker;
	}

	public void setMsgInvoker(HawkMsgInvoker msgInvoker) {
		this.msgInvoker = msgInvoker;
	}
	
	@Override
	public void clear() {
		super.clear();
		msgInvoker = null;
	}
}
