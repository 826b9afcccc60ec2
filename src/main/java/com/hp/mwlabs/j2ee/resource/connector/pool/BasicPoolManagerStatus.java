/*
 * Holds a snapshot of the pool count, a description string and an array of per-pool statuses. The
 * fields are package-private and have no setters, so they are filled in directly from within the
 * package.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.resource.pool.ConnectionPoolStatus;
import com.hp.mw.resource.pool.PoolManagerStatus;

class BasicPoolManagerStatus implements PoolManagerStatus {

	int numPools;
	String toString;
	ConnectionPoolStatus poolStatus[];

	public String toString() {
		return toString;
	}

	public int getPoolCount() {
		return numPools;
	}

	/**
	 * An index at or past the array length returns null rather than throwing; numPools is kept
	 * separately from the array length.
	 */
	public String getPoolName(int idx) {
		if (idx < poolStatus.length)
			return poolStatus[idx].getPoolName();
		else
			return null;
	}

	public ConnectionPoolStatus getPoolStatus(int idx) {
		if (idx < poolStatus.length)
			return poolStatus[idx];
		else
			return null;
	}
}
