/*
 * Wraps the XAResource that the base connector resource definition returns in an adapter that
 * converts each incoming Xid into an instance of the driver class named by ORACLE_XID_CLASS before
 * delegating. getXAResource asks the superclass for the resource and wraps it when it is not null.
 * The driver constructor is looked up once, by reflection, when the adapter class initializes. If
 * that lookup fails, the constructor stays null and every Xid-taking call throws XAException with
 * XAER_RMERR. Methods that take no Xid pass straight through to the base resource.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool2.oracle;

import com.hp.mw.resource.pool2.ConnectionEntry;
import com.hp.mwlabs.j2ee.resource.connector.pool2.ConnectorResourceDef;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Oracle resource definition.<p>
 *
 * Specialized version of <code>ConnectorResourceDef</code>
 * that adapt the basic version to the Oracle XAResource interface.
 *
 */

public class OracleResourceDef
    extends ConnectorResourceDef
{
    //-------------------------------------------------------------------------
    // constructors
    //-------------------------------------------------------------------------

    public OracleResourceDef(ManagedConnectionFactory factory,
			     String txSupport, Class handleInterface,
			     TransactionManager transactionManager)
	throws ResourceException
    {
	super( factory, txSupport, handleInterface, transactionManager );
    }

    //-------------------------------------------------------------------------
    // public member functions
    //-------------------------------------------------------------------------

    // overiding superclass method
    public XAResource getXAResource(ConnectionEntry entry)
	throws ResourceException
	{
	    XAResource resource = super.getXAResource(entry);

	    // A null result means the base definition has no XA resource for this entry, and it is
	    // handed back unwrapped.
	    if ( resource != null ) {
		// A new adapter is made on each call; its only state is the base resource it delegates to.
		resource = new OracleXAResourceAdapter( resource );
	    }

	    return resource;
	}

    //-------------------------------------------------------------------------
    // instantiated classes
    //-------------------------------------------------------------------------

    /**
     * <code>XAResource</code> adapter that passes Oracle transaction identifiers
     * to the underlying resource.
     */
    static class OracleXAResourceAdapter
	implements XAResource
    {
	//---------------------------------------------------------------------
	// private constants
	//---------------------------------------------------------------------

	static final String ORACLE_XID_CLASS = "oracle.jdbc.xa.OracleXid";

	//---------------------------------------------------------------------
	// private static variables
	//---------------------------------------------------------------------

	/**
	 * Constructor for the oracle transaction Identifier
	 */
	static final Constructor ORACLE_XID_CONSTRUCTOR;

	static {
	    // Any failure in the steps below leaves cons null, and because the field is final the
	    // lookup is never retried for the life of the class.
	    Constructor cons = null;
	    try {
		// Array.newInstance(byte.class, 0).getClass() yields the byte[] class, the same as
		// byte[].class.
		Class byteArrayClass = Array.newInstance( byte.class, 0 ).getClass();
		// The signature (int, byte[], byte[]) matches the three parts of an Xid: format id, global
		// transaction id and branch qualifier.
		Class[] argTypes = new Class[] {int.class, byteArrayClass, byteArrayClass};
		// ClassNotFoundException, when the driver class is not on the classpath, and
		// NoSuchMethodException from the next line both land in the catch.
		Class oracleXidClass = Class.forName( ORACLE_XID_CLASS );
		cons = oracleXidClass.getDeclaredConstructor(argTypes);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    ORACLE_XID_CONSTRUCTOR = cons;
	}


	//---------------------------------------------------------------------
	// private member functions
	//---------------------------------------------------------------------

	/**
	 * Returns the oracle transaction identification object
	 */
	private Xid makeOraXid(Xid xid)
	    throws XAException
	{
	    // Builds a new driver Xid that carries the same format id, global transaction id and
	    // branch qualifier as the given Xid.
	    Xid ret = null;
	    if ( ORACLE_XID_CONSTRUCTOR != null ) {

		try {
		    // The int format id is boxed because Constructor.newInstance takes Object arguments;
		    // the two byte arrays are passed as they are.
		    ret = (Xid) ORACLE_XID_CONSTRUCTOR.newInstance( new Integer( xid.getFormatId() ),
								    xid.getGlobalTransactionId(),
								    xid.getBranchQualifier() );
		}
		
		catch (Exception e) {
		    e.printStackTrace();
		    
		}
	    }
	    
	    // This covers both a missing constructor and a failed newInstance, so callers never
	    // receive a null Xid.
	    if ( ret == null ) {
		throw new XAException(XAException.XAER_RMERR);
	    }

	    return ret;
	}

	//---------------------------------------------------------------------
	// public member functions
	//---------------------------------------------------------------------

	/** Create the XAResource adapter */
	public OracleXAResourceAdapter(XAResource base) {
	    m_baseResource = base;
	}

	// implementation of javax.transaction.xa.XAResource interface methods.
	public void commit(Xid xid, boolean onePhase) throws XAException {
	    // The conversion runs first, so if it fails the exception is thrown before the base
	    // resource is called.
	    m_baseResource.commit( makeOraXid(xid), onePhase);
	}

	public void end (Xid xid, int flags) throws XAException {
	    m_baseResource.end( makeOraXid(xid), flags);
	}

	public void forget(Xid xid) throws XAException {
	    m_baseResource.forget( makeOraXid(xid));
	}

	public int getTransactionTimeout() throws XAException {
	    return m_baseResource.getTransactionTimeout();
	}

	public boolean isSameRM(XAResource xares) throws XAException {
	    // The given resource is passed unchanged, so comparing two adapters depends on how the
	    // base resource treats an adapter argument.
	    return m_baseResource.isSameRM(xares);
	}

	public int prepare(Xid xid) throws XAException {
	    return m_baseResource.prepare( makeOraXid(xid) );
	}

	public Xid[] recover(int flag) throws XAException {
	    // Xids from recovery come straight from the base resource and are not converted.
	    return m_baseResource.recover(flag);
	}

	public void rollback(Xid xid) throws XAException {
	    m_baseResource.rollback( makeOraXid(xid));
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
	    return m_baseResource.setTransactionTimeout(seconds);
	}

	public void start(Xid xid, int flags) throws XAException {
	    m_baseResource.start( makeOraXid(xid), flags);
	}

	//---------------------------------------------------------------------
	// private instance variables
	//---------------------------------------------------------------------

	private XAResource m_baseResource;
    };

} // class OracleResourceDef
