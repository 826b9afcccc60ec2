package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.resource.pool.PoolPartitionStrategy;

/**
 * Configuration keys and defaults shared by the connector pool.
 */
public interface Constants {
  // configuration key for the default maximum pool size
  public static final String CONFIG_DEFAULT_MAX_POOL =
      "defaultConnectorPoolSize";

  // configuration key for the pool partition strategy
  public static final String CONFIG_PARTITON_STRATEGY= "poolPartitionStrategy";

  // default maximum pool size
  public static final int DEFAULT_MAX_POOL_VALUE = 300;

  /**
   * Partition strategy PartitionByResDef, the counterpart of the CONFIG_PARTITON_STRATEGY key.
   */
  public static final PoolPartitionStrategy DEFAULT_PARTITON_STRATEGY 
	= PoolPartitionStrategy.PartitionByResDef;


}
