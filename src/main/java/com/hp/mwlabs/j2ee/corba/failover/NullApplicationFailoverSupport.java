/*
 * Failover support that never replaces an IOR: both methods return null, so failures and requests
 * on the objects it is given pass through unchanged.
 */
package com.hp.mwlabs.j2ee.corba.failover;

import com.hp.mwlabs.common.util.corba.IOREditor;
import com.hp.mwlabs.common.util.corba.IORFormatException;

import java.io.IOException;

class NullApplicationFailoverSupport extends ApplicationFailoverSupport
{
	public String getReplacementForFailedIOR( IOREditor failedIOR ) throws IORFormatException, IOException
	{
		// intentionally blank
		return null;
	}
	
	public String getReplacementForRequestIOR( IOREditor requestIOR ) throws IORFormatException
	{
		// intentionally blank
		return null;
	}
}
