package com.hp.mw.resource.pool2;

import javax.resource.ResourceException;
import javax.transaction.TransactionManager;

/**
 * <p>
 * Provide pooling feature for Connections.
 * </p>
 */
public interface ConnectionPool
{
	/**
	 * Start the ConnectionPool. This method is usually invoked by
	 * PoolManager after the ConnectionPool has been constructed. This method is
	 * not guaranteed to be thread safe, can not be guaranteed by
	 * ConnectionPool itself.
	 * 
	 * @throws ConnectionPoolException
	 *                 Thrown when internal error happens. It should notthrown
	 *                 when ConnectionPool start is successful.
	 */
	void start() throws ConnectionPoolException;
	/**
	 * Stop the ConnectionPool. This method is usually invoked by PoolManager
	 * before the ConnectionPool is abandoned. This method is not guaranteed to
	 * be thread safe, can not be guaranteed by ConnectionPool itself.
	 * 
	 * @throws ConnectionPoolException
	 */
	void stop() throws ConnectionPoolException;
	/**
	 * Set the ResourceDefinition for the ConnectionPool.
	 * 
	 * @param aDef
	 *                The ResourceDefinition object.
	 */
	void setResourceDef(ResourceDef aDef);

	/**
	 * Set the TransactionManager for the ConnectionPool.
	 * 
	 * @param aTransactionManager
	 *                The TransactionManager this plug-in uses.
	 */

	void setTransactionManager(TransactionManager aTransactionManager);

	/**
	 * Set the maximixmum size of the ConnectionPool.
	 * 
	 * @param aMaxSize
	 *                The maximum size to be set.
	 */
	void setMaximumPoolSize(int aMaxSize);

	/**
	 * Set the minimum size of the ConnectionPool.
	 * 
	 * @param aMinSize
	 *                The minimum size to be set.
	 */
	void setMinimumPoolSize(int aMinSize);

	/**
	 * Set the maximum acquire time for the ConnectionPool.
	 * 
	 * @param aTime
	 *                The maximum acquire time to be set.
	 */
	void setMaxAcquireTime(long aTime);

	/**
	 * Set the pool name so the system administrator can easily identify one
	 * from another.
	 * 
	 * @param aPoolName
	 *                The name of the pool.
	 */
	void setPoolName(String aPoolName);

	/**
	 * Get the name of the pool.
	 * 
	 * @return The name of the pool, <CODE>null</CODE> if a name is not set.
	 */
	String getPoolName();

	/**
	 * Get the ResourceDefinition for the ConnectionPool.
	 * 
	 * @return the ResourceDefinition this pool uses. <CODE>null</CODE> will
	 *         be returned if it hasn't been set.
	 */
	ResourceDef getResourceDef();

	/**
	 * Get the Connection for the client.
	 * 
	 * @param aKey
	 *                The tag of Connection needed.
	 * @return The Connection to be accquired.
	 * @throws ResourceException
	 *                 When an error happens.
	 */
	Object getConnection(Object aKey, ResourceDef aResourceDef, PoolUser aUser) throws ResourceException;

	/**
	 * Release the Connection. The less the user holds, the better for the
	 * resource used. It is strongly recommended the user release its
	 * Connections as frequently as possible. In such way, the resource can be
	 * shared more efficiently.
	 * 
	 * @param aEntry
	 *                The connection be to released.
	 */
	void releaseConnection(ConnectionEntry aEntry);
}
