/*
 * Abstract strategy that takes a parsed IOR and returns a replacement IOR string, either after a
 * failure or before a request, or null.
 */
package com.hp.mwlabs.j2ee.corba.failover;

import com.hp.mwlabs.common.util.corba.IOREditor;
import com.hp.mwlabs.common.util.corba.IORFormatException;

import java.io.IOException;

abstract class ApplicationFailoverSupport
{
	abstract String getReplacementForFailedIOR( IOREditor failedIOR ) throws IORFormatException, IOException;
	abstract String getReplacementForRequestIOR( IOREditor requestIOR ) throws IORFormatException, IOException;


}
