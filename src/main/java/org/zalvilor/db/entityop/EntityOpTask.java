/*
 * Must-run task that passes its pending EntityOp to the HawkDBManager singleton's processEntityOp
 * when it executes; run returns null.
 */
package org.zalvilor.db.entityop;

import org.zalvilor.db.HawkDBManager;
import org.zalvilor.thread.HawkTask;

public class EntityOpTask extends HawkTask {

	private EntityOp entityOp;
	
	public EntityOpTask(EntityOp entityOp) {
		this.entityOp = entityOp;
		this.setMustRun(true);
	}
	
	@Override
	public Object run() {
		HawkDBManager.getInstance().processEntityOp(entityOp);
		return null;
	}

	public EntityOp getEntityOp() {
		return entityOp;
	}
	
}
