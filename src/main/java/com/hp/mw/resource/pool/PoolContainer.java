package com.hp.mw.resource.pool;

import javax.transaction.TransactionManager;

/**
 * An object to hold the container env data for a connection pool.
 */
public interface PoolContainer {
    /**
     * obtain the client this connection is associated to
     */
    public Object getClient();

    /**
     * obtain the transaction manager
     */
    public TransactionManager getTransactionManager();

    /**
     * obtain the associated config
     */
    public PoolManagerConfig getPoolManagerConfig();
}
