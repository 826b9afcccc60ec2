package com.hp.mw.resource.pool;

import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfig;

import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * The main interface for management of the Connection Pool objects
 */
public interface PoolManager {
    //
    // Add a pool for a resource
    //
    public void addPoolForResource(ManagedConnectionFactory mcf, ConnectorConfig config) throws ResourceException;

    //
    // close pool(s) for a resource
    //
    public void removePoolForResource(ManagedConnectionFactory mcf);

    //
    // Method to obtain a connection handle to a resource
    //
    public Object getConnectionHandle(Object client, ManagedConnectionFactory mcf, ConnectionRequestInfo cxRequestInfo, Subject subject) throws ResourceException;

    /**
     * Replaces the configuration that supplies the default maximum pool size and the partition
     * strategy; a configuration that cannot be applied is reported as ResourceException.
     */
    public void setConfig(PoolManagerConfig config) throws ResourceException;

    //
    // Flush all existing pools
    //
    public void flush();

    //
    // Iterator into current pools.
    //
    public Iterator getPools();

    //
    // Get connection Pool for MCF.
    //
    public ConnectionPool getPool(ManagedConnectionFactory mcf);
}
