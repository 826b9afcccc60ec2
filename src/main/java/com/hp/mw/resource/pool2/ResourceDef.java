package com.hp.mw.resource.pool2;

import javax.resource.ResourceException;
import javax.transaction.xa.XAResource;

/**
 * Describes one kind of resource to the pool. It creates entries for a pool and user, and hands
 * out the connection handle and XAResource of an entry. It also gives the handle proxy interfaces
 * and a short type name for output.
 */
public interface ResourceDef
{
	/**
	 * Create a connection entry.
	 * 
	 * @param aPool the connection pool whose createion is performed.
	 * @return The created connection entry.
	 * @throws ResourceException when an error happens.
	 */
	ConnectionEntry createConnectionEntry(ConnectionPool aPool,PoolUser aUser) throws ResourceException;
	
	/**
	 * Get the connection Handle this entry contains.
	 * 
	 * @param aEntry The ConnectionEntry carries the Connection.
	 * @return the Connection this ConnectionEntry contains.
	 * @throws ResourceException when an error happens.
	 */
	Object getConnectionHandle(ConnectionEntry aEntry) throws ResourceException;
	
	/**
	 * Get the XAResource for the connection this entry contains.
	 * 
	 * @param aEntry The ConnectionEntry carries the Connection.
	 * @return the XAResource of the Connection this ConnectionEntry contains.
	 * @throws ResourceException when an error happens.
	 */
	XAResource getXAResource(ConnectionEntry aEntry) throws ResourceException;
	
	/**
	 * Determines proxy interface of connection handle.
	 */
	Class[] getClientConnectionInterfaces();
	
	/**
	 * The short name about this resource adapter will be printed out
	 *   while it is used, such as CDROutPool, DBOutPool, etc.
	 */
	String getResourceTypeName();
}
