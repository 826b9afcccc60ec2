package com.hp.mw.resource.pool;

import javax.resource.ResourceException;
import javax.transaction.xa.XAResource;

/**
 * Creates pooled connections for a pool and hands out client handles and XA resources for a given
 * connection entry.
 */
public interface ResourceDef {
    //
    // Create a connection entry for the pool
    //
    public ConnectionEntry createConnectionEntry(ConnectionPool pool, PoolUser user)
            throws ResourceException;

    //
    // Get handle to give out to client
    //
    public Object getConnectionHandle(ConnectionEntry poolconn)
            throws ResourceException;

    //
    // Get xaresource for connection
    //
    public XAResource getXAResource(ConnectionEntry poolconn) throws ResourceException;

    /**
     * get the list of Client Connection Interfaces.
     */
    public Class[] getClientConnectionInterfaces();

    /**
     * get the interface name used for type mapping
     */
    public String getResourceTypeName();

}
