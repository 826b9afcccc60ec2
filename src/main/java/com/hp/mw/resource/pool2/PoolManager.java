package com.hp.mw.resource.pool2;

import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfig;

import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * PoolManager manages all ConnectionPool instances the container maintain.
 */
public interface PoolManager
{
	/**
	 * Set the data for the PoolManager.
	 * 
	 * @param aData
	 *                the configuration of the PoolManager.
	 * @exception ResourceException
	 *                    Thrown when an error happend that leads to the
	 *                    configuration failure.
	 */
	void setConfig(PoolManagerConfig aData) throws ResourceException;
	/**
	 * Add a ConnectionPool for the specified resource. ConnectionPool holds
	 * connections and manages them according to connections' characteristic.
	 * 
	 * @param aFactory
	 *                The resource the ConnectionPool manages.
	 * @param aValue
	 *                The connector configuration for the resource.
	 * @exception ResourceException
	 *                    Thrown if any internal errors happen.
	 */
	void addPoolForResource(ManagedConnectionFactory aFactory, ConnectorConfig aValue) throws ResourceException;
	/**
	 * Remove a ConnectionPool for the specified resource. ConnectionPool holds
	 * connections and manages them according to connections' characteristic.
	 * 
	 * @param aFactory
	 *                The resource the ConnectionPool manages.
	 */
	void removePoolForResource(ManagedConnectionFactory aFactory);

	/**
	 * Get the Connection for the client.
	 * 
	 * @param aKey
	 *                the tag of Connection needed.
	 * @return the Connection to be accquired.
	 * @exception ResourceException
	 *                    Thrown when fail to get the Connection.
	 */
	Object getConnection(Object aKey, ManagedConnectionFactory aFactory, ConnectionRequestInfo aCri, Subject aSubject)
			throws ResourceException;

	/**
	 * Stop the PoolManager. Connections will be closed, and no new Connections
	 * will be accquired. PoolManager itself will terminate after this call.
	 */
	void stop();

	/**
	 * Get all ConnectionPools that this PoolManager has created.
	 * 
	 * @return The ConnectionPools as an Iterator.
	 */
	Iterator getPools();

	/**
	 * Fetch the ConnectionPool created for the given resource.
	 * 
	 * @param aFactory
	 *                the resource that a ConnectionPool is created for.
	 */
	ConnectionPool getPool(ManagedConnectionFactory aFactory);

}
