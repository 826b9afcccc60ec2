package com.hp.mw.resource.pool2;

import javax.resource.ResourceException;

/**
 * ConnectionPoolException normally denotes the pool internal error.
 */
public class ConnectionPoolException extends ResourceException
{

	/**
	 * Keeps the error code that ResourceException carries next to the message.
	 */
	public ConnectionPoolException(String message, String errorCode)
	{
		super(message, errorCode);
	}

	public ConnectionPoolException(String msg)
	{
		super(msg);
	}
}
