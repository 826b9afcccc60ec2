package com.hp.mw.resource.pool;

/**
 * configuration object for the Connection pool
 */
public interface PoolManagerConfig {

    /**
     * obtain the confiugured default max size for a pool
     */
    public int getDefaultMaxPoolSize();

    /**
     * obtain the configured value to instruct the pool on how to partition connections.
     */
    public PoolPartitionStrategy getPoolPartitionStrategy();
}
