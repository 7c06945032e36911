package org.zalvilor.security;

import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.net.session.HawkSession;

/**
 * Per-session security check, set on a session with HawkSession.setSecurity.
 */
public abstract class HawkSecurity {
	/**
	 * Checks a protocol received on the session before it is handled.
	 * 
	 * @param session
	 * @param protocol
	 * @return false to refuse it: the network handler then closes the connection
	 */
	public abstract boolean update(HawkSession session, HawkProtocol protocol);
}
