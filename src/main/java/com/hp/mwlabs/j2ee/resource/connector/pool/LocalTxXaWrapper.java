package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * This class wraps a {@link javax.resource.spi.LocalTransaction} with the
 * {@link javax.transaction.xa.XAResource} interface. Its purpose is to allow 
 * 2 phase coordination of a local transaction as if it were an XA transaction. 
 *   
 * <p><b>Note:</b> This is not a wrapper class in the traditional sense since it 
 * does not implement a delegate pattern. Instead it uses the
 * {@link javax.resource.spi.LocalTransaction} directly. It is called wrapper
 * here to indicate the purpose.
 */
public class LocalTxXaWrapper implements XAResource {

    /**
     * Class name passed to every debug call in this class as the logging source.
     */
    public static String CLASS = LocalTxXaWrapper.class.getName();

    /**
     * Set only by start. Commit and rollback compare against it only when it is non-null, so
     * before any start, or after forget, they accept any xid.
     */
    private transient Xid	    m_currentXid = null;
    /**
     * True between a start that began (or rejoined) the local transaction and the matching end.
     * While it is true, another start does not begin a second local transaction.
     */
    private boolean		    xa_started = false;
    private String		    m_rmId = null;
    private Logger		    m_logger;
    private LocalTransaction	    m_localTx;
    private int 		    m_timeout;

    /**
     * creates a new wrapper for the given managed connection.
     *
     * @param mc managed connection for which an {@link XAResource} is 
     * being created.
     * @exception ResourceException if the resource cannot be retrieved.
     */
    public LocalTxXaWrapper (ManagedConnection mc) throws ResourceException {
	final String METHOD = "<init>";
	m_logger = LogChannelFactory.getChannel ().getLogger ();
	m_logger.debug ("ENTER",CLASS,METHOD);

	// Built from the connection's class and identity hash, so isSameRM matches wrappers created
	// for the same managed connection object.
	m_rmId = "RMID:" + mc.getClass().getName() + "@" 
	    + System.identityHashCode (mc);
	// Fetched once. Every XA call on this wrapper drives this one local transaction.
	m_localTx = mc.getLocalTransaction ();
    }

    private String getRMID () {
	return m_rmId;
    }

    /**
     * A delegating two phase commit for local transactions. If this method
     * returns successfully complete then the underlying local transaction
     * has been committed.
     * @param xid Ignored except for verification purposes.
     * @param onePhase Ignored.
     * @exception javax.transaction.xa.XAException Thrown if the xid is 
     * invalid for some reason.
     */
    public void commit (Xid xid, boolean onePhase) throws XAException {
	final String METHOD = "commit";
	m_logger.debug ("ENTER",CLASS,METHOD);

	// A different xid is refused only while a started xid is still recorded.
	if (m_currentXid != null && !m_currentXid.equals (xid)) {
	    m_logger.error ("XAER_RMERR_XID",
			    this, xid, m_currentXid);
	    throw new XAException (XAException.XAER_RMERR);
	}

	// Special case where end was not called but that's OK.
	if (xa_started) {
	    m_logger.warn ("NO_XA_END",
			   this, xid);
	    // Cleared so that a later start can begin a new local transaction.
	    xa_started = false;
	}
	
	try {
	    // This is where the local transaction actually ends. Prepare does no work and onePhase is
	    // not looked at, so one and two phase commits take the same path.
	    m_localTx.commit ();
	    m_logger.debug ("LOCAL_TX_COMMITTED",
			    this, xid, m_localTx);
	} catch (ResourceException e) {
	    // Actual problem during commit.
	    m_logger.warn ("DELEGATED_COMMIT_EXCEPTION",
			   this, xid, e);
	    throw new XAException (XAException.XAER_RMERR);
	}
    }

    /**
     * forget heuristic win/lose the transaction resources. We just set the
     * xid to null.
     * @param xid 
     * @exception XAException 
     */
    public void forget(Xid xid) throws XAException {
	final String METHOD = "forget";
	m_logger.debug ("ENTER",CLASS,METHOD);

	m_logger.debug ("FORGET", this, xid);

	// Only the xid is cleared. xa_started keeps its value.
	m_currentXid = null;
    }

    /** 
     * Return the transaction timeout.
     * @return The current transaction timeout value.
     * @exception XAException 
     * @see #setTransactionTimeout
     */
    public int getTransactionTimeout() throws XAException {
	final String METHOD = "getTransactionTimeout";
	m_logger.debug ("ENTER",CLASS,METHOD);

	return m_timeout;
    }

    /** 
     * Determine if two about-to-be-joined / or currently joined XA-resources
     * are part of the same resource manager.
     * @param xares The RM resource that this one should try to be part of.
     * @return True for success.
     * @exception XAException 
     */
    public boolean isSameRM(XAResource xares) throws XAException {
	final String METHOD = "isSameRM";
	m_logger.debug ("ENTER",CLASS,METHOD);

	boolean isSame = false;
	if (xares instanceof LocalTxXaWrapper) {
	    // Only another LocalTxXaWrapper can match. Any other XAResource, or null, gives false.
	    isSame = ((LocalTxXaWrapper)xares).getRMID().equals(m_rmId);
	}
	m_logger.debug ("IS_SAME_RM", this, xares, isSame?"true":"false");
	return isSame;
    }

    /** 
     * Recover transactions left in a prepared state.
     * @param flag Set the optional cursor.
     * @return list of prepared transactions.
     * @exception XAException 
     */
    public Xid[] recover(int flag) throws XAException {
	final String METHOD = "recover";
	m_logger.debug ("ENTER",CLASS,METHOD);

	// Returns null, not an empty array, so callers of recover must allow for null.
	m_logger.debug ("RECOVER", this);
	// Nothing to recover really.
	return null;
    }

    /** 
     * Rollback a local transaction. If this method returns successfully 
     * complete then the underlying local transaction
     * has been rolled back.
     * @param xid 
     * @exception XAException 
     */
    public void rollback(Xid xid) throws XAException {
	final String METHOD = "rollback";
	m_logger.debug ("ENTER",CLASS,METHOD);

	// Same xid rule as in commit.
	if (m_currentXid != null && !m_currentXid.equals (xid)) {
	    m_logger.error ("XAER_RMERR_XID",
			    this, xid, m_currentXid);
	    throw new XAException (XAException.XAER_RMERR);
	}
	
	// Special case where end was not called but that's OK.
	if (xa_started) {
	    m_logger.debug ("XA_ROLLBACK_WITH_NO_XA_END", this, xid);
	    // Cleared so that a later start can begin a new local transaction.
	    xa_started = false;
	}

	try {
	    m_localTx.rollback ();
	    m_logger.debug ("ROLLED_BACK", this, xid);
	} catch (ResourceException e) {
	    m_logger.error ("ROLLED_BACK_ERR", this, xid, e);
	    throw new XAException (XAException.XAER_RMERR);
	}
	
    }

    /** 
     * Set transaction timeout value
     * @param seconds 
     * @return Returns true.
     * @exception XAException 
     */
    public boolean setTransactionTimeout (int seconds) throws XAException {
	final String METHOD = "setTransactionTimeout";
	m_logger.debug ("ENTER",CLASS,METHOD);
	
	// Stored and reported back only. Nothing in this class applies it to the local transaction.
	m_timeout = seconds;
	return true; // all ok
    }

    /** 
     * Start a local transaction. We begin the local transaction on behalf
     * of the XA transaction.
     * @param xid identifies the XA (really local) transaction. 
     * @param flags say how to handle it.
     * @exception XAException 
     */
    public void start (Xid xid, int flags) throws XAException {
	final String METHOD = "start";
	m_logger.debug ("ENTER",CLASS,METHOD);

	m_logger.debug 
	    ("TX_START",
	     this, xid, (flags==XAResource.TMJOIN)?"TMJOIN" :
	     (flags==XAResource.TMRESUME) ? "TMRESUME" :
	     (flags==XAResource.TMNOFLAGS)? "TMNOFLAGS" :
	     "" + flags);
	
	// TMJOIN of the recorded xid after end continues its local transaction. Otherwise a local
	// transaction is begun only for TMNOFLAGS or TMJOIN while no branch is started; if begin
	// fails, no branch is started. TMRESUME, and any start while started, skip this block.
	if (flags == XAResource.TMJOIN && !xa_started && xid.equals (m_currentXid)) {
	    xa_started = true;
	    return;
	}
	if ((flags == XAResource.TMNOFLAGS
	     || flags == XAResource.TMJOIN)
	    && !xa_started) {
	    m_currentXid = xid;
	    xa_started = true;
	    try {
		m_localTx.begin ();
	    } catch (ResourceException re) {
		m_logger.error ("XAER_RMERR", this, xid, re);
		xa_started = false;
		throw new XAException (XAException.XAER_RMERR);
	    }
	    return;
	}

	// Reached only when no local transaction was begun. Restarting the recorded xid is an error;
	// any other xid returns without effect.
	if (xid.equals (m_currentXid)) {
	    m_logger.error ("XAER_RMERR_XID", this, xid, m_currentXid);
	    throw new XAException (XAException.XAER_RMERR);
	}
    }

    /** 
     * End a local transaction. This is essentially nothing. All we will do
     * is verify that the Xid is what was used for the start.
     * @param xid Must match the previous start Xid passed.
     * @param flags N/A.
     * @exception XAException 
     */
    public void end (Xid xid, int flags) throws XAException {
	final String METHOD = "end";
	m_logger.debug ("ENTER",CLASS,METHOD);

	m_logger.debug ("TX_END",
			this, xid, new Integer(flags));

	// End accepts only the xid recorded by start. If no start happened or the xid differs, it
	// fails with XA_RBPROTO.
	if (m_currentXid != null && m_currentXid.equals (xid)) {
	    // Nothing to do, really.
	    xa_started = false;
	    return;
	}
	m_logger.debug ("XAER_RMERR_XID", this, xid, m_currentXid);
	throw new XAException(XAException.XA_RBPROTO);
    }

    /** 
     * Two phase commit style "prepare". Returns XA_OK on success.
     * @param xid Identifies the XA transaction. Note: this argument is 
     * ignored.
     * @return XA_OK if ready to commit.
     * @exception XAException If not ready to commit. 
     */
    public int prepare(Xid xid) throws XAException {
	final String METHOD = "prepare";
	m_logger.debug ("ENTER",CLASS,METHOD);

	m_logger.debug ("TX_PREPARE",
			this);
	// Always votes XA_OK without touching the local transaction; the outcome is decided in commit
	// or rollback.
	return XAResource.XA_OK;
    }

    /**
     * Returns the resource manager id of this resource.
     * @return The resource manager id.
     */
    public String toString () 
    {
	// Log calls pass this object, so messages show the resource manager id.
	return m_rmId;
    }
}
