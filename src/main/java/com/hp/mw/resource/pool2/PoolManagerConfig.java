package com.hp.mw.resource.pool2;

/**
 * 
 * Extendable PollManagerConfig:<br>
 * 
 */
public interface PoolManagerConfig {
	/**
	 * Get default size of ConnectionPool. This may not be the real pool size.
	 */
	int getDefaultMaxPoolSize();
}
