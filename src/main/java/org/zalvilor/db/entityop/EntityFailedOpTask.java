/*
 * Must-run task that hands a failed entity operation to the HawkDBManager singleton's
 * processEntityFailedOp when it executes; run always returns null.
 */
package org.zalvilor.db.entityop;

import org.zalvilor.db.HawkDBManager;
import org.zalvilor.thread.HawkTask;

public class EntityFailedOpTask extends HawkTask {

	private EntityFailedOp failedOp;
	
	public EntityFailedOpTask(EntityFailedOp failedOp) {
		this.failedOp = failedOp;
		this.setMustRun(true);
	}
	
	@Override
	public Object run() {
		HawkDBManager.getInstance().processEntityFailedOp(failedOp);
		return null;
	}

	public EntityFailedOp getEntityFailedOp() {
		return failedOp;
	}
	
}
