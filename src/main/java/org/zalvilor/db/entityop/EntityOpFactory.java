/*
 * Commons-pool2 factory that makes empty EntityOp objects and clears them when the pool destroys
 * them.
 */
package org.zalvilor.db.entityop;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

class EntityOpFactory implements PooledObjectFactory<EntityOp> {
	   @Override  
       public PooledObject<EntityOp> makeObject() throws Exception {  
		   return new DefaultPooledObject<EntityOp>(new EntityOp());  
	   }  
	  
	   /**
	    * Clearing drops the entity reference, so a destroyed op no longer points at its entity.
	    */
	   @Override  
	   public void destroyObject(PooledObject<EntityOp> pooledEntityOp) throws Exception {
		   EntityOp entityOp = pooledEntityOp.getObject();
		   entityOp.clear();
	   }  
	  
	   /**
	    * Always true, so idle tests during eviction never reject an op.
	    */
	   @Override  
	   public boolean validateObject(PooledObject<EntityOp> pooledEntityOp) {  
	       return true;  
	   }  
	  
	   @Override  
	   public void activateObject(PooledObject<EntityOp> pooledEntityOp) throws Exception {
	   }  
	  
	   /**
	    * Activation and passivation do nothing, so an op returned to the pool keeps its old type
	    * and entity until the next borrower sets new ones.
	    */
	   @Override  
	   public void passivateObject(PooledObject<EntityOp> pooledEntityOp) throws Exception {
	   }  
}
