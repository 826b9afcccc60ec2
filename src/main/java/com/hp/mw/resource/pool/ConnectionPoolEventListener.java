package com.hp.mw.resource.pool;

/**
 * An interface defining an event listener for the connection pool
 */
public interface ConnectionPoolEventListener {
    /**
     * Each callback receives the pool key and the connection entry concerned.
     */
    public void connectionClosed(Object key, ConnectionEntry conn);
    public void connectionError(Object key, ConnectionEntry conn);

    public void transactionStarted(Object key, ConnectionEntry conn);
    public void transactionCompleted(Object key, ConnectionEntry conn);
}
