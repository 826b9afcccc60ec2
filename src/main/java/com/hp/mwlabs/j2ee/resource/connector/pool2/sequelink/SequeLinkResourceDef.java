/*
 * Creates connection entries through the base connector resource definition, then requires the
 * underlying JDBC connection to implement SlExtensionInterface and sets an OEM id on it before
 * returning the entry. A null or non-implementing connection makes creation fail with
 * ResourceException, and any exception from setOemId is rethrown as ResourceException carrying its
 * text. A null entry from the superclass is returned without these checks.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool2.sequelink;

import com.hp.mw.resource.pool2.ConnectionEntry;
import com.hp.mw.resource.pool2.ConnectionPool;
import com.hp.mw.resource.pool2.PoolUser;
import com.hp.mwlabs.j2ee.resource.connector.adapter.JdbcManagedConnection;
import com.hp.mwlabs.j2ee.resource.connector.pool2.ConnectorResourceDef;
import com.merant.SlExtensionInterface;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.TransactionManager;

/**
 * SequeLink resource definition.<p>
 *
 * Specialized version of <code>ConnectorResourceDef</code>
 * that adapt the basic version to the SequeLink JDBC driver.
 *
 */

public class SequeLinkResourceDef
    extends ConnectorResourceDef
{
    //-------------------------------------------------------------------------
    // constructors
    //-------------------------------------------------------------------------

    public SequeLinkResourceDef(ManagedConnectionFactory factory,
				String txSupport,
				Class handleInterface,
				TransactionManager transactionManager)
	throws ResourceException
    {
	super( factory, txSupport, handleInterface, transactionManager );
	System.err.println("****************** SequeLink dataSource created for factory: " + factory);
    }

    //-------------------------------------------------------------------------
    // public member functions
    //-------------------------------------------------------------------------

    public ConnectionEntry createConnectionEntry(ConnectionPool pool, PoolUser poolUser)
	throws ResourceException
	{
	    ConnectionEntry retEntry = super.createConnectionEntry(pool, poolUser);
	    
	    if ( retEntry != null ) {
		// The cast assumes the pool holds JdbcManagedConnection instances; any other managed
		// connection type throws ClassCastException here.
		JdbcManagedConnection mConn = (JdbcManagedConnection) retEntry.getConnection();
		Object conn = mConn.getJdbcConnection();
		if (conn == null || !(conn instanceof SlExtensionInterface)) {
		    // The message includes the connection's toString, which prints as "null" for a missing
		    // connection.
		    throw new ResourceException("Connection " + conn + " is not appropriate for NetAction SequeLink driver");
		}

		SlExtensionInterface slCon = (SlExtensionInterface) conn;

		try {
		    System.err.println("****************** Setting SequeLink OEM ID: ");
		    // Set the driver's OEM id
		    slCon.setOemId("OEM_ID_PLACEHOLDER");  
		}
		
		catch (Exception e) {
		    // Only the exception's toString is kept; the original exception is not attached as a
		    // cause.
		    throw new ResourceException(e.toString());
		}
	    }

	    // This line prints even when retEntry is null.
	    System.err.println("****************** SequeLink connection created for pool: " + pool);
	    return retEntry;
	}

    //-------------------------------------------------------------------------
    // constants
    //-------------------------------------------------------------------------

    /**
     * The name of this class.
     */
    public static final String CLASS = SequeLinkResourceDef.class.getName();

} // class SequeLinkResourceDef
