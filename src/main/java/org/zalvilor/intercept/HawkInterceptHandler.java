/*
 * Provides overridable interception hooks for ticks, messages, protocols, notifications and RPC
 * requests and responses. Each hook receives the application object involved and returns false
 * here.
 */
package org.zalvilor.intercept;

import org.zalvilor.app.HawkAppObj;
import org.zalvilor.msg.HawkMsg;
import org.zalvilor.msg.HawkNotifyMsg;
import org.zalvilor.msg.HawkRpcMsg;
import org.zalvilor.net.protocol.HawkProtocol;

/**
 * A subclass overrides only the hooks it needs, and the rest keep returning false.
 */
public class HawkInterceptHandler {
	public boolean onTick(HawkAppObj appObj) {
		return false;
	}

	public boolean onMessage(HawkAppObj appObj, HawkMsg msg) {
		return false;
	}

	public boolean onProtocol(HawkAppObj appObj, HawkProtocol protocol) {
		return false;
	}

	public boolean onMsgNotify(HawkAppObj targetObj, HawkNotifyMsg msg) {
		return false;
	}

	public boolean onRpcRequest(HawkAppObj targetObj, HawkRpcMsg msg) {
		return false;
	}

	public boolean onRpcResponse(HawkAppObj callerObj, HawkRpcMsg msg) {
		return false;
	}

}
