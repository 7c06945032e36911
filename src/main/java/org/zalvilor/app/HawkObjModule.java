/*
 * Module bound to one application object, which passes each message and protocol it receives to
 * the inherited invoke methods together with that object, while its tick does no work and returns
 * true.
 */
package org.zalvilor.app;

import org.zalvilor.listener.HawkEventDelegate;
import org.zalvilor.listener.HawkListener;
import org.zalvilor.msg.HawkMsg;
import org.zalvilor.net.protocol.HawkProtocol;

public class HawkObjModule extends HawkListener implements HawkEventDelegate {
	/**
	 * 模块所属的应用对象
	 */
	protected HawkAppObj appObj;
	
	public HawkObjModule(HawkAppObj appObj) {
		this.appObj = appObj;
	}
	
	/**
	 * 获取对应的对象
	 */
	public HawkAppObj getAppObj() {
		 return appObj;
	}

	@Override
	public boolean onTick() {
		return true;
	}

	@Override
	public boolean onMessage(HawkMsg msg) {
		return super.invokeMessage(appObj, msg);
	}
	
	@Override
	public boolean onProtocol(HawkProtocol protocol) {
		return super.invokeProtocol(appObj, protocol);
	}
}
