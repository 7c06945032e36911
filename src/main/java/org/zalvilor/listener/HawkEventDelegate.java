package org.zalvilor.listener;

import org.zalvilor.msg.HawkMsg;
import org.zalvilor.net.protocol.HawkProtocol;

/**
 * Event delegate
 * 
 * What an app object and its modules handle: ticks, messages and protocols.
 */
public interface HawkEventDelegate {
	/**
	 * Tick
	 * 
	 * @return
	 */
	public boolean onTick();

	/**
	 * Handle a message
	 * 
	 * @param msg
	 * @return whether the message was handled
	 */
	public boolean onMessage(HawkMsg msg);

	/**
	 * Handle a protocol
	 * 
	 * @param protocol
	 * @return whether the protocol was handled
	 */
	public boolean onProtocol(HawkProtocol protocol);
}
