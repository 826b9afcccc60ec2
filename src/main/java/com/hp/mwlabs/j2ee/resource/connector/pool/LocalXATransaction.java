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
 * This implements the {@link javax.transaction.xa.XAResource} interface on
 * top of the {@link javax.resource.spi.LocalTransaction} of a managed
 * connection, tracking the XA state of the transaction.
 * 
 * <p><b>Note:</b> This is not a wrapper class in the traditional sense since it 
 * does not implement a delegate pattern. Instead it uses the
 * {@link javax.resource.spi.LocalTransaction} directly. It is called wrapper
 * here to indicate the purpose.
 */
public class LocalXATransaction implements XAResource {

    public static String CLASS = LocalXATransaction.class.getName();

    private transient Xid		m_currentXid = null;
    private boolean			xa_started = false;
    private String			m_rmId = null;
    private Logger			m_logger;
    private LocalTransaction		m_localTx;
    private ManagedConnection 	        m_conn;
    private int 			m_timeout;

    /**
     * Each state is a single bit so that several allowed states can be ORed into one mask for
     * checkState. m_xaState itself is always assigned exactly one of them.
     */
    private int                m_xaState;
    private static final int   STATE_NOTX         = 0x00;
    private static final int   STATE_ACTIVE       = 0x01;
    private static final int   STATE_IDLE         = 0x02;
    private static final int   STATE_PREPARED     = 0x04;
    private static final int   STATE_RBONLY       = 0x08;
    private static final int   STATE_HEURCOMP     = 0x10;
    private static final int   STATE_COMMITTED    = 0x20;
    private static final int   STATE_ROLLEDBACK   = 0x40;
    private static final int   STATE_HEURCOMPLETE = 0x80;

    /**
     * creates a new wrapper for the given managed connection.
     *
     * @param mc managed connection for which an {@link XAResource} is 
     * being created.
     * @exception ResourceException if the resource cannot be retrieved.
     */
    public LocalXATransaction (ManagedConnection mc) throws ResourceException {
	final String METHOD = "<init>";
	m_logger = LogChannelFactory.getChannel ().getLogger ();
	m_logger.debug ("ENTER",CLASS,METHOD);

	// Product name, version and identity hash of the connection, so isSameRM matches resources
	// created for the same managed connection object.
	m_rmId = "RMID:" + mc.getMetaData().getEISProductName() + "-" +
	    mc.getMetaData().getEISProductVersion() + "@" +
	    System.identityHashCode (mc);
	m_localTx = mc.getLocalTransaction ();
	m_conn = mc;
    }

    public String getRMID () {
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
    public void commit(Xid xid, boolean onePhase) throws XAException {
	final String METHOD = "commit";
	m_logger.debug ("ENTER",CLASS,METHOD);

	// Commit is accepted after end, after prepare, or when end has already committed or rolled
	// back, and only for the recorded xid.
	checkState(xid, STATE_IDLE | STATE_PREPARED | STATE_COMMITTED |
		   STATE_ROLLEDBACK);
	if ((m_xaState & (STATE_IDLE | STATE_PREPARED)) != 0) {
	    try {
		internalCommit(xid, onePhase);
	    }
	    catch (XAException ex) {
		m_logger.error("COMMIT_ERROR", xid, ex);
		throw ex;
	    }
	    finally {
		// The branch is cleared whether or not internalCommit succeeded, unless a heuristic
		// outcome has to be kept for forget.
		if (m_xaState != STATE_HEURCOMPLETE) {
		    m_xaState  = STATE_NOTX;
		    m_currentXid = null; 
		}
	    }
	}
	else if (m_xaState == STATE_COMMITTED) {
	    // End with TMSUCCESS already committed the local transaction, so commit only clears the
	    // branch.
	    m_xaState = STATE_NOTX;
	    m_currentXid = null; 
	}
	else if (m_xaState == STATE_ROLLEDBACK) {
	    // Already rolled back: report a heuristic rollback.
	    m_xaState = STATE_HEURCOMPLETE;
	    m_logger.error("XA_HEURRB_COMMIT", xid);
	    throw new XAException(XAException.XA_HEURRB);
	}
    }

    /**
     * forget heuristic win/lose the transaction resources. We just reset
     * the state and set the xid to null.
     * @param xid 
     * @exception XAException 
     */
    public void forget(Xid xid) throws XAException {
	final String METHOD = "forget";
	m_logger.debug ("ENTER",CLASS,METHOD);

	// Forget is valid only after commit reported a heuristic rollback, or rollback a heuristic
	// commit.
	checkState(xid, STATE_HEURCOMPLETE);
	m_xaState  = STATE_NOTX;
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
	if (xares instanceof LocalXATransaction) {
	    isSame = ((LocalXATransaction)xares).getRMID().equals(m_rmId);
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

	// Rollback is also accepted after end: a branch that end already rolled back is only cleared,
	// and one that end already committed reports a heuristic commit, kept for forget.
	checkState(xid, STATE_ACTIVE | STATE_IDLE | STATE_PREPARED | STATE_RBONLY |
		   STATE_COMMITTED | STATE_ROLLEDBACK);
	if (m_xaState == STATE_COMMITTED) {
	    m_xaState = STATE_HEURCOMPLETE;
	    throw new XAException(XAException.XA_HEURCOM);
	}
	try {
	    if (m_xaState != STATE_ROLLEDBACK) {
		m_localTx.rollback ();
	    }
	} catch (ResourceException e) {
	    throw new XAException ("Error on rollback");
	}	
	m_xaState  = STATE_NOTX;
	m_currentXid = null; 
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
	
	// A branch starts from NOTX. Any other state must be IDLE, a restart, which is refused below.
	if (m_xaState != STATE_NOTX) {
	    checkState(null, STATE_IDLE);
	}
	   
	if (m_xaState == STATE_IDLE) { 
	    m_logger.error ("XAER_RMERR_RESTART", xid, m_currentXid, 
			    new Integer(flags));
	    throw new XAException (XAException.XAER_RMERR);
	}   

	try {
	    m_localTx.begin ();
	    m_currentXid = xid;
	    m_xaState = STATE_ACTIVE;
	} catch (ResourceException re) {
	    m_logger.error ("TX_START_ERR", re);
	    throw new XAException (XAException.XAER_RMERR);
	}
    }

    /** 
     * End a local transaction. With TMSUCCESS the local transaction is
     * committed, with TMFAIL it is rolled back.
     * @param xid Must match the previous start Xid passed.
     * @param flags Decide between commit and rollback.
     * @exception XAException 
     */
    public void end (Xid xid, int flags) throws XAException {
	final String METHOD = "end";
	m_logger.debug ("ENTER",CLASS,METHOD);

	checkState(xid, STATE_ACTIVE);	
	// Set to IDLE first because internalCommit and internalRollback accept only IDLE or PREPARED
	// on entry.
	m_xaState  = STATE_IDLE;

	// Flags are tested as bits, with TMSUCCESS first. After a successful end, prepare and commit
	// find the branch already COMMITTED.
	if ((flags & TMSUCCESS) != 0) {
	    internalCommit(xid, false);
	}
	else if ((flags & TMFAIL) != 0) {
	    internalRollback(xid);
	}
	else {
	    // STATE_NOTX is zero, so this mask matches no state and the call always throws XAER_PROTO.
	    // An end with neither flag is rejected and the state stays IDLE.
	    checkState(xid, STATE_NOTX);
	}
    }

    /** 
     * Two phase commit style "prepare". Returns XA_OK on success.
     * @param xid Identifies the XA transaction.
     * @return XA_OK if ready to commit.
     * @exception XAException If not ready to commit. 
     */
    public int prepare(Xid xid) throws XAException {
	final String METHOD = "prepare";
	m_logger.debug ("ENTER",CLASS,METHOD);

	checkState(xid, STATE_IDLE | STATE_COMMITTED | STATE_ROLLEDBACK);

	if (m_xaState == STATE_IDLE) {
	    m_logger.warn("PREPARE_BEFORE_END", xid);
	    // Moved to PREPARED so internalCommit accepts the state. If that commit fails, the state
	    // ends as ROLLEDBACK or RBONLY and XAER_RMERR propagates.
	    m_xaState = STATE_PREPARED;
	    internalCommit(xid, false);
	}
	else if (m_xaState == STATE_COMMITTED) {
	    // With this impl the begin/commit winds up being in the end method.
	    return XA_OK;
	}
	else if (m_xaState == STATE_ROLLEDBACK) {
	    m_logger.error("XA_RBROLLBACK_PREPARE", xid);
	    // The branch was rolled back by end with TMFAIL or by a failed commit, so it cannot be
	    // prepared.
	    throw new XAException(XAException.XA_RBROLLBACK);
	}

	return XA_OK;
    }

    private void internalCommit(Xid xid, boolean onePhase) 
	throws XAException
    {
	final String METHOD = "internalCommit";
	m_logger.debug ("ENTER",CLASS,METHOD);

	checkState(xid, STATE_IDLE | STATE_PREPARED);

	try {
	    m_logger.debug("COMMITTING_LOCAL_TX", m_localTx, m_currentXid);
	    m_localTx.commit ();
	    m_xaState = STATE_COMMITTED;
	}
	catch (Exception e) {
	    m_logger.debug("COMMIT_EXCEPTION", xid, e);
	    
	    try {
		// RBONLY records that the commit failed. If the rollback below also fails, the state stays
		// RBONLY.
		m_xaState = STATE_RBONLY;
		m_localTx.rollback();
		m_xaState = STATE_ROLLEDBACK;
	    }
	    catch (Exception ex) {
		m_logger.debug("ERROR_IN_RB", xid, ex);
	    }
	    // The caller gets XAER_RMERR whether or not the rollback worked; only the state shows
	    // which.
	    throw new XAException(XAException.XAER_RMERR);
	}
	finally {
	    // If the state is not one of these after the try block, XAER_PROTO from this check
	    // replaces any exception already thrown.
	    checkState(null, STATE_RBONLY | STATE_COMMITTED | STATE_ROLLEDBACK);
	}
    }

    private void internalRollback(Xid xid)
	throws XAException
    {
	final String METHOD = "internalRollback";
	m_logger.debug ("ENTER",CLASS,METHOD);

	checkState(xid, STATE_IDLE | STATE_PREPARED | STATE_RBONLY);
	try {
	    m_logger.debug("ROLLING_LOCAL_TX", m_localTx, xid);
	    m_localTx.rollback ();
	    m_xaState = STATE_ROLLEDBACK;
	}
	catch (Exception e) {
	    m_logger.debug("RB_EXCEPTION", e);
	    throw new XAException(XAException.XAER_RMERR);
	}
	finally {
	    // If the rollback threw, the state is unchanged and this check's XAER_PROTO replaces
	    // XAER_RMERR.
	    checkState(null, STATE_RBONLY | STATE_ROLLEDBACK);
	}
    }

    private void checkState(Xid xid, int stateMask)
	throws XAException
    {
	// A negative mask skips the state test. A zero mask matches nothing and always throws.
	if (stateMask >= 0 && (m_xaState & stateMask) == 0) {
	    m_logger.error("XAER_PROTO", xid, new Integer(m_xaState));
	    throw new XAException(XAException.XAER_PROTO); 
	}
	
	// A null xid, or no recorded xid, skips the xid test. A mismatch gives XAER_RMERR, not
	// XAER_PROTO.
	if (xid != null 
	    && ( m_currentXid != null && !m_currentXid.equals(xid))) {
	    m_logger.error("XAER_PROTO", xid, m_currentXid,
			   new Integer(m_xaState));
	    throw new XAException(XAException.XAER_RMERR); 
	}
    }
}
