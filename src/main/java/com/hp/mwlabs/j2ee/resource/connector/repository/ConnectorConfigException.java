/*
 * ResourceException for connector configuration errors; every message gets the fixed prefix, and
 * the no-argument form passes an empty message, leaving only the prefix.
 */
package com.hp.mwlabs.j2ee.resource.connector.repository;

import javax.resource.ResourceException;

public class ConnectorConfigException
    extends ResourceException
{
    //---------------------------------------------------------------------
    // constructors
    //---------------------------------------------------------------------

    public ConnectorConfigException() { this(""); }
    public ConnectorConfigException(String msg)
    {
	super( new StringBuffer()
	       .append("Connector Configuration Error: ")
	       .append(msg).toString() ) ;
    }

}
