/*
 * Hibernate batching batcher whose overrides each pass straight to BatchingBatcher, so batch
 * execution, statement closing and transaction timeouts behave exactly as the parent's.
 */
package org.zalvilor.db.batcher;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.jdbc.BatchingBatcher;
import org.hibernate.jdbc.ConnectionManager;

public class HawkBatchingBatcher extends BatchingBatcher {

	public HawkBatchingBatcher(ConnectionManager connectionManager, Interceptor interceptor) {
		super(connectionManager, interceptor);
	}
	
    /**
     * Executing the batch is left wholly to the parent; any extra work around a batch would go
     * here.
     */
    protected void doExecuteBatch(PreparedStatement ps) throws SQLException, HibernateException {
    	super.doExecuteBatch(ps);
    }
	
	public void closeQueryStatement(PreparedStatement ps, ResultSet rs) throws SQLException {
        super.closeQueryStatement(ps, rs);
    }

    public void closeStatement(PreparedStatement ps) throws SQLException {
        super.closeStatement(ps);
    }

    /**
     * The timeout goes to the parent unchanged, with no range check here.
     */
    public void setTransactionTimeout(int timeout) {
    	super.setTransactionTimeout(timeout);
    }

    public void unsetTransactionTimeout() {
    	super.unsetTransactionTimeout();
    }

}
