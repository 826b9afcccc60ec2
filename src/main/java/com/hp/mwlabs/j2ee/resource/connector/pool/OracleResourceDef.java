package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.resource.pool.ConnectionEntry;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Specialization of a {@link ConnectorResourceDef} for Oracle drivers.
 * <p>
 * The XA resources handed out are wrapped in an
 * {@link OracleXAResourceAdapter}, which regenerates an Oracle Xid for each
 * call and passes that along.
 */
public class OracleResourceDef extends ConnectorResourceDef {

    public OracleResourceDef(ManagedConnectionFactory factory,
			  String txSupport,
			  Class handleInterface,
			  TransactionManager transactionManager)
	throws ResourceException
    {
	super(factory, txSupport, handleInterface, transactionManager);
    }
    
    public XAResource getXAResource(ConnectionEntry entry)
	throws ResourceException
    {
        XAResource resource = super.getXAResource(entry);

        // A null result from the base class is returned unwrapped. Any other resource gets every
        // Xid rebuilt by the adapter before it reaches that resource.
        if (resource != null) {
            // Setup the special adapted XA resource
            resource = new OracleXAResourceAdapter(resource);
        }
        return resource;
    }
}
