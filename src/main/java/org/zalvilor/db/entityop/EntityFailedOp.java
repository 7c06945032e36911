/*
 * Record of a database operation that failed, holding its op type and either one entity or a
 * collection of entities; whichever constructor runs leaves the other field null.
 */
package org.zalvilor.db.entityop;

import java.util.Collection;

import org.zalvilor.db.HawkDBEntity;

public class EntityFailedOp {

	protected int opType;
	protected HawkDBEntity entity;
    Collection<? extends HawkDBEntity> entities;
	
	public EntityFailedOp(int opType, HawkDBEntity entity) {
		this.opType = opType;
		this.entity = entity;
	}
	
	public EntityFailedOp(int opType, Collection<? extends HawkDBEntity> entities) {
		this.opType = opType;
		this.entities = entities;
	}
	
	public int getOpType() {
		return opType;
	}
	
	public HawkDBEntity getEntity() {
		return entity;
	}
	
	public Collection<? extends HawkDBEntity> getEntities() {
		return entities;
	}
}
