package com.hp.mwlabs.common.util.corba;

/**
 * This is an exception for handling a non-compliant IOR
 */
public class IORFormatException extends Exception
{
	/**
	 * Package-private, so only this package can create it.
	 */
	IORFormatException(String reason)
	{
		super(reason);
	}
}
