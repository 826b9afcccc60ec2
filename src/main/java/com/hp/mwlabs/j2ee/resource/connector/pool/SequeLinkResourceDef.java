/*
 * Extends the pooled connector resource definition so that each connection entry it creates has an
 * OEM id set on its JDBC connection through SlExtensionInterface before the entry is returned.
 * Creation fails with a ResourceException when that connection is null or lacks the interface.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.resource.pool.ConnectionEntry;
import com.hp.mw.resource.pool.ConnectionPool;
import com.hp.mw.resource.pool.PoolUser;
import com.hp.mwlabs.j2ee.resource.connector.adapter.JdbcManagedConnection;
import com.merant.SlExtensionInterface;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.TransactionManager;

/**
 * Specialization of a {@link ConnectorResourceDef} for SequeLink 
 * datasources. Each new connection gets the SequeLink OEM id set.
 */
public class SequeLinkResourceDef extends ConnectorResourceDef {

    public static final String CLASS = SequeLinkResourceDef.class.getName();

    public SequeLinkResourceDef(ManagedConnectionFactory factory,
			  String txSupport,
			  Class handleInterface,
			  TransactionManager transactionManager)
	throws ResourceException
    {
	super(factory, txSupport, handleInterface, transactionManager);
	System.err.println(
	    "****************** SequeLink dataSource created for factory: "
            + factory);
    }


    public ConnectionEntry createConnectionEntry(ConnectionPool pool, PoolUser user)
	throws ResourceException
    {
	ConnectionEntry retEntry =
	    super.createConnectionEntry(pool, user);

	// A null entry from the superclass is returned as is and skips the OEM id step.
	if (retEntry != null) {
	    // Assumes the superclass builds entries around a JdbcManagedConnection; any other type
	    // throws ClassCastException.
	    JdbcManagedConnection mConn = 
		(JdbcManagedConnection)retEntry.getConnection();
	    Object conn = mConn.getJdbcConnection();
	    if (conn == null || !(conn instanceof SlExtensionInterface)) {
		throw new ResourceException("Connection " + conn +
		" is not appropriate for NetAction SequeLink driver");
	    }
	    SlExtensionInterface slCon = (SlExtensionInterface)conn;

	    try {
		System.err.println(
		    "****************** Setting SequeLink OEM ID: ");
		slCon.setOemId("OEM_ID_PLACEHOLDER");
	    }
	    catch (Exception e) {
		// Any failure from setOemId is rethrown as a ResourceException that carries only the
		// original's toString text, and the entry is not returned.
		throw new ResourceException(e.toString());
	    }		
	}

	System.err.println(
	    "****************** SequeLink connection created for pool: "
            + pool);
	return retEntry;
    }
}
