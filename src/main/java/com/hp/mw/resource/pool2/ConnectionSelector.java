package com.hp.mw.resource.pool2;

import java.util.Set;

/**
 * This interface define a connection selection algorithm.
 */
public interface ConnectionSelector {

	/**
	 * Select a connection from connection pool.
	 * <p>
	 * 
	 * @param aConnectionPool
	 *            connection pool.
	 * @return selected connection.
	 */
	Object selectConnection(Set aConnectionPool,PoolUser aUser);
}
