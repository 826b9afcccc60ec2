/*
 * Passes every XAResource call on to a base resource, first rebuilding any Xid argument as an
 * instance of the class named by ORACLE_XID_CLASS. The static initializer looks up that class's
 * (int, byte[], byte[]) constructor once by reflection, and makeOraXid uses it on each call.
 * Timeout, isSameRM and recover calls pass through unchanged. If the lookup failed, every call
 * that takes an Xid throws XAER_RMERR before reaching the base resource.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Adapter for an Oracle {@link javax.transaction.xa.XAResource}.
 * Each Xid is regenerated as an Oracle Xid before being passed along.
 *
 * <p><i>The use of reflection here ensures that we do not have to have
 * any Oracle classes in our CLASSPATH.</i>
 */
class OracleXAResourceAdapter implements XAResource {

    final static String ORACLE_XID_CLASS = "oracle.jdbc.xa.OracleXid";

    /**
     * Null when the class or its constructor could not be loaded; makeOraXid checks this on every
     * call.
     */
    final static Constructor ORACLE_XID_CONSTRUCTOR;

    static {
	Constructor cons = null;
	try {
	    // Gets byte[].class from a zero-length array.
	    Class byteArrayClass = Array.newInstance(byte.class,0).getClass();
	    Class[] argTypes = {int.class, byteArrayClass, byteArrayClass};
	    Class oracleXidClass = Class.forName(ORACLE_XID_CLASS);
	    cons = oracleXidClass.getDeclaredConstructor(argTypes);
	}
	catch (Exception e) {
	    // Load failures are printed and not rethrown, so the adapter class still initializes; the
	    // failure shows up later as XAER_RMERR.
	    e.printStackTrace();
	}
	ORACLE_XID_CONSTRUCTOR = cons;
    }

    /**
     * Copies the format id, global transaction id and branch qualifier into a new instance. Any
     * construction failure leaves ret null and becomes XAER_RMERR, so the base resource never
     * receives a null Xid.
     */
    private Xid makeOraXid(Xid xid) throws XAException 
    {
	Xid ret = null;
	if (ORACLE_XID_CONSTRUCTOR != null) {
	    try  {
		ret = (Xid)ORACLE_XID_CONSTRUCTOR.newInstance(
		              new Integer(xid.getFormatId()),
			      xid.getGlobalTransactionId(), 
			      xid.getBranchQualifier());
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }		
	}
	if (ret == null) {
	    throw new XAException(XAException.XAER_RMERR);
	}
	return ret;
    }


    private XAResource m_baseResource;


    public OracleXAResourceAdapter(XAResource base) {
	m_baseResource = base;
    }

    public void commit(Xid xid, boolean onePhase)
	throws XAException
    {
	m_baseResource.commit(makeOraXid(xid), onePhase);
    }

    public void end(Xid xid, int flags)
	throws XAException
    {
	m_baseResource.end(makeOraXid(xid), flags);
    }

    public void forget(Xid xid)
	throws XAException
    {
	m_baseResource.forget(makeOraXid(xid));
    }

    public int getTransactionTimeout()
	throws XAException
    {
	return m_baseResource.getTransactionTimeout();
    }

    public boolean isSameRM(XAResource resource)
	throws XAException
    {
	return m_baseResource.isSameRM(resource);
    }

    public int prepare(Xid xid)
	throws XAException
    {
	return m_baseResource.prepare(makeOraXid(xid));
    }

    public Xid[] recover(int flag)
	throws XAException
    {
	// The Xids returned by the base are passed back as they are, not converted.
	return m_baseResource.recover(flag);
    }

    public void rollback(Xid xid)
	throws XAException
    {
	m_baseResource.rollback(makeOraXid(xid));
    }

    public boolean setTransactionTimeout(int seconds)
	throws XAException
    {
	return m_baseResource.setTransactionTimeout(seconds);
    }

    public void start(Xid xid, int flags)
	throws XAException
    {
	m_baseResource.start(makeOraXid(xid), flags);
    }
}
