/*
 * Mutable holder for one pending entity operation, with its op type, entity and build time, so one
 * object can be filled again for each new operation.
 */
package org.zalvilor.db.entityop;

import org.zalvilor.db.HawkDBEntity;
import org.zalvilor.db.HawkDBManager;

public class EntityOp {
	protected int opType = HawkDBManager.OpType.NONE;
	protected HawkDBEntity entity = null;
	protected long buildTime;

	public int getOpType() {
		return opType;
	}

	public void setOpType(int opType) {
		this.opType = opType;
	}

	public HawkDBEntity getEntity() {
		return entity;
	}

	public void setEntity(HawkDBEntity entity) {
		this.entity = entity;
	}

	public long getBuildTime() {
		return buildTime;
	}

	public void setBuildTime(long buildTime) {
		this.buildTime = buildTime;
	}

	/**
	 * Valid only when an entity is set and the op type lies in the INSERT to SELECT range, both
	 * ends included.
	 */
	public boolean isValid() {
		return entity != null && opType >= HawkDBManager.OpType.INSERT && opType <= HawkDBManager.OpType.SELECT;
	}

	public void clear() {
		this.opType = -1;
		this.entity = null;
	}
}
