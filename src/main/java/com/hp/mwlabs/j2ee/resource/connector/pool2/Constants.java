/*
 * Shared settings for the connector pool layer: two configuration key names and a default maximum
 * pool size of 300.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool2;

/**
 * Connector adapter layer constants.
 */
public interface Constants {
    /**
     * <b>Connector adapter layer references:</b>----------------------------------------------------------------------
     */
    static final String CONFIG_PARTITON_STRATEGY =
            "poolPartitionStrategy";
    static final String CONFIG_DEFAULT_MAX_POOL =
            "defaultConnectorPoolSize";
    static final int DEFAULT_MAX_POOL_VALUE = 300;

}
