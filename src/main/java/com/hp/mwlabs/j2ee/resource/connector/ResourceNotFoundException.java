/*
 * Resource-adapter exception raised as an application-server internal error; the message and the
 * optional error code go to the superclass unchanged.
 */
package com.hp.mwlabs.j2ee.resource.connector;

import javax.resource.spi.ApplicationServerInternalException;

public class ResourceNotFoundException extends ApplicationServerInternalException
{
    public ResourceNotFoundException(String message)
    {
        super(message);
    }

    public ResourceNotFoundException(String message, String errorCode)
    {
        super(message, errorCode);
    }
}
