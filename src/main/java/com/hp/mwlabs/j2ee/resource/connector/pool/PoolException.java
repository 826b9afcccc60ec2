package com.hp.mwlabs.j2ee.resource.connector.pool;

import javax.resource.spi.ApplicationServerInternalException;

/**
 * Exception raised by the connection pool.
 */
public class PoolException extends ApplicationServerInternalException
{
    /**
     * Construct the exception 
     */
    public PoolException (String message)
    {
        super(message);
    }

    public PoolException (String message, String errorCode)
    {
        // The second argument becomes the error code of the resource exception.
        super(message, errorCode);
    }
}
