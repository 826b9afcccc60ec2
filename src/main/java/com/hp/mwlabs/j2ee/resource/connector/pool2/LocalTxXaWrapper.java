package com.hp.mwlabs.j2ee.resource.connector.pool2;

import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.resource.connector.ConnectorLog;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * An XAResource which delegates its work to a javax.resource.spi.LocalTransaction.
 */

/*
/ TODO: check transaction timeout functionality
*/
public class LocalTxXaWrapper implements XAResource {
    public static String CLASS = LocalTxXaWrapper.class.getName();
    private Logger m_logger = ConnectorLog.getLogger(CLASS);
    /**
     * Shared empty result for recover: this wrapper never reports in-doubt xids.
     */
    private static final Xid[] s_emptyXidList = new Xid[0];
    private LocalTransaction m_localTx;
    private int m_timeout;
    /**
     * m_currentXid is the last xid started. xa_started is true from start until end, commit or
     * rollback; a start whose local begin fails leaves it false.
     */
    private transient Xid m_currentXid = null;
    private boolean xa_started = false;
    private String m_rmId = null;

    /**
     * Primary constructor.
     * @exception javax.resource.ResourceException
     *     A problem occurred obtaining the local transaction from the MC.
     * @exception java.lang.NullPointerException
     */
    public LocalTxXaWrapper(ManagedConnection mc)
    throws ResourceException {
        m_localTx = mc.getLocalTransaction();
        // Built from the connection class and identity hash, so wrappers around the same managed
        // connection report the same resource manager.
        m_rmId = "RMID:" + mc.getClass().getName() + "@" + System.identityHashCode(mc);
    }

    /**
     * Return my RMID value.
     * @return java.lang.String
     */
    private String getRMID() {
        return m_rmId;
    }

    /**
     * Commit the local transaction.
     * TODO: Exception handling.
     */
    public void commit(Xid xid, boolean onePhase)
    throws XAException {
        m_logger.debug("TX_COMMIT", this, xid, new Boolean(onePhase));
        // A commit for an xid other than the started one is refused with XAER_RMERR. With no xid
        // started, any xid is accepted.
        if (m_currentXid != null && ! m_currentXid.equals(xid)) {
            m_logger.critical("XAER_RMERR_XID", this, xid, m_currentXid);
            throw new XAException(XAException.XAER_RMERR);
        }
        // Commit without a prior end is tolerated: it is logged and the started flag cleared.
        if (xa_started) {
            m_logger.warn("NO_XA_END", this, xid);
            xa_started = false;
        }
        try {
            m_localTx.commit();
            m_logger.debug("LOCAL_TX_COMMITTED", this, xid, m_localTx);
        } catch (ResourceException e) {
            m_logger.critical("DELEGATED_COMMIT_EXCEPTION", this, xid, e);
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    /**
     * Forget about xid.
     * If xid is the current transaction, the local transaction is committed and xid is cleared.
     * @param xid A Transaction identifier.
     * @exception javax.transaction.xa.XAException
     *     An XA error has occurred.
     * @see    javax.transaction.xa.XAResource.forget
     */
    public void forget(Xid xid)
    throws XAException {
        m_logger.debug("FORGET", this, m_currentXid, xid);
        // Only the current xid commits and clears; any other xid is ignored.
        if (m_currentXid != null && m_currentXid.equals(xid)) {
            try {
                m_localTx.commit();
                m_currentXid = null;
            } catch (ResourceException re) {
                throw new XAException();
            }
        }
    }

    /**
     * Return the transaction timeout value for my XAManager.
     */
    public int getTransactionTimeout()
    throws XAException {
        return m_timeout;
    }

    /**
     * Determine if this XAResource represents the same XA resource manager as xares.
     * @param xares Another XAResource.
     * @return true or false.
     * @see    javax.transaction.xa.XAResource.isSameRM
     */
    public boolean isSameRM(XAResource xares)
    throws XAException {
        boolean isSame = false;
        // Only another LocalTxXaWrapper can match, and only by equal RMID strings.
        if ((xares instanceof LocalTxXaWrapper) && xares != null) {
            isSame = ((LocalTxXaWrapper)xares).getRMID().equals(m_rmId);
        }
        return isSame;
    }

    /**
     * TODO:  what to do here?
     */
    public Xid[] recover(int flag)
    throws XAException {
        m_logger.debug("RECOVER", this, TxUtil.flagString(flag), m_currentXid);
        return s_emptyXidList;
    }

    /**
     * Rollback the local transaction.
     * TODO: Exception handling.
     */
    public void rollback(Xid xid)
    throws XAException {
        m_logger.debug("ROLLBACK", this, xid, m_currentXid);
        if (m_currentXid != null && ! m_currentXid.equals(xid)) {
            m_logger.error("XAER_RMERR_XID", this, xid, m_currentXid);
            throw new XAException(XAException.XAER_RMERR);
        }
        if (xa_started) {
            m_logger.debug("XA_ROLLBACK_WITH_NO_XA_END", this, xid);
            xa_started = false;
        }
        try {
            m_localTx.rollback();
            m_logger.debug("ROLLED_BACK", this, xid);
        } catch (ResourceException e) {
            m_logger.error("ROLLED_BACK_ERR", this, xid, e);
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    /**
     * Set the transaction timeout value for my XAManager.
     * @return true
     */
    public boolean setTransactionTimeout(int seconds)
    throws XAException {
        // Stored for getTransactionTimeout only; the local transaction never receives it.
        m_timeout = seconds;
        return true;
    }

    /**
     * Start local transaction.
     * Only TMNOFLAGS or TMJOIN begin a local transaction, and only when none is started yet.
     *
     * @exception XAException The xid is already started, or the local transaction could not
     *     begin.
     */
    public void start(Xid xid, int flags)
    throws XAException {
        m_logger.debug("TX_START", this, xid, TxUtil.flagString(flags));
        // TMNOFLAGS, or TMJOIN of another xid, begins the local transaction only while none is
        // started; TMJOIN of the current xid after end continues its local transaction. Any other
        // call is rejected only when it names the current xid, and otherwise does nothing.
        if (flags == XAResource.TMJOIN && ! xa_started && xid.equals(m_currentXid)) {
            xa_started = true;
        } else if ((flags == XAResource.TMNOFLAGS || flags == XAResource.TMJOIN) && ! xa_started) {
            m_currentXid = xid;
            xa_started = true;
            try {
                m_localTx.begin();
            } catch (ResourceException re) {
                m_logger.error("XAER_RMERR", this, xid, re);
                // nothing was started
                xa_started = false;
                throw new XAException(XAException.XAER_RMERR);
            }
        } else if (xid.equals(m_currentXid)) {
            // Current xid already started.
            m_logger.error("XAER_RMERR_XID", this, xid, m_currentXid);
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    /**
     * Mark the current xid as ended; an unknown xid is rejected.
     */
    public void end(Xid xid, int flags)
    throws XAException {
        m_logger.debug("TX_END", this, xid, TxUtil.flagString(flags));
        // end clears only the started flag; the xid is kept so commit and rollback can still check
        // it. An unknown xid, or end before any start, gives XA_RBPROTO.
        if (m_currentXid != null && m_currentXid.equals(xid)) {
            xa_started = false;
        } else {
            m_logger.debug("XAER_RMERR_XID", this, xid, m_currentXid);
            throw new XAException(XAException.XA_RBPROTO);
        }
    }

    /**
     * Always returns XA_OK, as writes are implied by transactional use of the resource.
     */
    public int prepare(Xid xid)
    throws XAException {
        m_logger.debug("TX_PREPARE", this, xid);
        // No work happens here; the local transaction is settled only by commit or rollback.
        return XAResource.XA_OK;
    }

    /**
     * Return a printable description of the instance.
     * @return java.lang.String
     */
    public String toString() {
        return m_rmId;
    }
}
