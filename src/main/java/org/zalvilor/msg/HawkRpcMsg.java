/*
 * Rpc message built only through valueOf, used for both the request and its response. The rpc id
 * comes from a static AtomicInteger shared by all instances, so concurrent builds get distinct
 * ids, and HawkMsgManager uses the id to pair a response with the invoker stored for its request.
 * clear resets the id to 0 and drops the invoker.
 */
package org.zalvilor.msg;

import java.util.concurrent.atomic.AtomicInteger;

import org.zalvilor.msg.invoker.HawkRpcInvoker;
import org.zalvilor.xid.HawkXID;

/**
 * rpc远程调用消息
 * 
 * 
 */
public class HawkRpcMsg extends HawkMsg {
	/**
	 * 远程调用id
	 */
	private int rpcId;
	/**
	 * 远程调用对象
	 */
	HawkRpcInvoker rpcInvoker;

	/**
	 * rpc消息id生成器
	 */
	static AtomicInteger msgRpcId = new AtomicInteger();

	/**
	 * 创建一个rpc消息实例对象
	 * @param typeId
	 * @param source
	 * @param target
	 * @return
	 */
	public static HawkRpcMsg valueOf(int typeId, HawkXID source, HawkXID target) {
		HawkRpcMsg rpcMsg = new HawkRpcMsg();
		rpcMsg.setTypeId(typeId);
		rpcMsg.setSource(source);
		rpcMsg.setTarget(target);
		return rpcMsg;
	}
	
	private HawkRpcMsg() {
		
	}

	public int getRpcId() {
		return rpcId;
	}

	public HawkRpcMsg setRpcId(int rpcId) {
		this.rpcId = rpcId;
		return this;
	}
	
	public HawkRpcInvoker getRpcInvoker() {
		return rpcInvoker;
	}

	public void setRpcInvoker(HawkRpcInvoker rpcInvoker) {
		this.rpcInvoker = rpcInvoker;
	}

	protected int buildRpcId() {
		// incrementAndGet makes the first id 1, leaving 0 for a message without an rpc id.
		this.rpcId = msgRpcId.incrementAndGet();
		return this.rpcId;
	}
	
	@Override
	public void clear() {
		super.clear();
		rpcId = 0;
		rpcInvoker = null;
	}
	
}
