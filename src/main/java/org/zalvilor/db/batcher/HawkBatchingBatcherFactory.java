/*
 * Hibernate batcher factory that builds a new HawkBatchingBatcher from each connection manager and
 * interceptor it is given.
 */
package org.zalvilor.db.batcher;

import org.hibernate.Interceptor;
import org.hibernate.jdbc.Batcher;
import org.hibernate.jdbc.BatcherFactory;
import org.hibernate.jdbc.ConnectionManager;

public class HawkBatchingBatcherFactory implements BatcherFactory {

	public Batcher createBatcher(ConnectionManager connectionManager, Interceptor interceptor) {
		return new HawkBatchingBatcher(connectionManager, interceptor);
	}

}
