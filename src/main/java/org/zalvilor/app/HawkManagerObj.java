/*
 * Adds nothing to HawkAppObj, and its constructor just passes the xid up.
 */
package org.zalvilor.app;

import org.zalvilor.xid.HawkXID;

public class HawkManagerObj extends HawkAppObj {
	
	public HawkManagerObj(HawkXID xid) {
		super(xid);
	}
}
