package org.zalvilor.db.interceptor;

import java.io.Serializable;
import java.util.Iterator;

import org.zalvilor.db.HawkDBEntity;
import org.zalvilor.log.HawkLog;
import org.hibernate.CallbackException;
import org.hibernate.EntityMode;
import org.hibernate.Interceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

/**
 * Interceptor that changes nothing but isTransient of an entity marked invalid: the entity
 * callbacks return false or null to keep Hibernate's default handling, and only the SQL is logged.
 */
public class HawkSqlInterceptor implements Interceptor {

	public boolean onLoad(Object entity, Serializable id,
			Object[] state, String[] propertyNames, Type[] types)
			throws CallbackException {
		return false;
	}

	public boolean onFlushDirty(Object entity, Serializable id,
			Object[] currentState, Object[] previousState,
			String[] propertyNames, Type[] types)
			throws CallbackException {
		return false;
	}

	public boolean onSave(Object entity, Serializable id,
			Object[] state, String[] propertyNames, Type[] types)
			throws CallbackException {
		return false;
	}

	public void onDelete(Object entity, Serializable id,
			Object[] state, String[] propertyNames, Type[] types)
			throws CallbackException {
	}

	public void onCollectionRecreate(Object collection, Serializable key) throws CallbackException {
	}

	public void onCollectionRemove(Object collection, Serializable key) throws CallbackException {
	}

	public void onCollectionUpdate(Object collection, Serializable key)
			throws CallbackException {
	}

	public void preFlush(Iterator entities) throws CallbackException {
	}

	public void postFlush(Iterator entities) throws CallbackException {
	}

	/**
	 * An entity marked invalid (delete and deleteAll mark it before deleting) is taken as
	 * persistent; for any other, null lets Hibernate check, so saveOrUpdate inserts a new entity.
	 */
	public Boolean isTransient(Object entity) {
		return entity instanceof HawkDBEntity && ((HawkDBEntity) entity).isInvalid() ? false : null;
	}

	public int[] findDirty(Object entity, Serializable id,
			Object[] currentState, Object[] previousState,
			String[] propertyNames, Type[] types) {
		// Null means Hibernate does its own dirty checking.
		return null;
	}

	public Object instantiate(String entityName, EntityMode entityMode, Serializable id)
			throws CallbackException {
		return null;
	}

	public String getEntityName(Object object)
			throws CallbackException {
		return null;
	}

	public Object getEntity(String entityName, Serializable id)
			throws CallbackException {
		return null;
	}

	public void afterTransactionBegin(Transaction tx) {
		
	}

	public void beforeTransactionCompletion(Transaction tx) {
		
	}

	public void afterTransactionCompletion(Transaction tx) {
		
	}

	/**
	 * Logs each SQL statement before it is prepared and returns it unchanged; a different return
	 * value would be the SQL actually run.
	 */
	public String onPrepareStatement(String sql) {
		HawkLog.debugPrintln(sql);
		return sql;
	}
}
