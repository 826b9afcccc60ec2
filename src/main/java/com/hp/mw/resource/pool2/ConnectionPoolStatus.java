package com.hp.mw.resource.pool2;

/**
 * Provide status information of a ConnectionPool
 */

public interface ConnectionPoolStatus
{
	/**
	 * Get the name of this ConnectionPool
	 */
	String getPoolName();

	/**
	 * Get the total number of Connections this ConnectionPool manages.
	 */
	int getConnectionCount();

	/**
	 * Get the number of the Connections this ConnectionPool acquired but not
	 * released.
	 */
	int getAssignedConnectionCount();
}
