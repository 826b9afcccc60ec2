/*
 * Adapts a connector ManagedConnection's LocalTransaction to the XAResource interface so that a
 * transaction manager can drive a local-only resource through start and end. The constructor
 * fetches the LocalTransaction once. start begins that transaction and records the Xid, and end
 * returns to STATE_NOTX. All progress is kept in m_currentTxState, so calls must alternate: start
 * from STATE_NOTX, then end from STATE_STARTED. Out-of-order calls get XAER_OUTSIDE.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class ConnectorLocalTxXaResource implements XAResource {
  public static final String CLASS = ConnectorLocalTxXaResource.class.getName();
  /**
   * Values of m_currentTxState; start moves it from STATE_NOTX to STATE_STARTED and end moves it
   * back.
   */
  public static final int STATE_NOTX = 0;
  public static final int STATE_STARTED = 1;
  public static final int STATE_PREPARED = 2;

  // transaction state marking an error
  public static final int STATE_ERROR = -1;

    private Logger m_logger = LogChannelFactory.getChannel().getLogger();
	private LocalTransaction m_localTx;
    private ManagedConnection m_managedConn;
    /**
     * Taken from the xid argument of start and end; the state checks rely only on m_currentTxState
     * and never compare an incoming Xid with this value.
     */
    private javax.transaction.xa.Xid m_currentXid;
    private int m_currentTxState =
      ConnectorLocalTxXaResource.STATE_NOTX;


    /**
     * A ResourceException from getLocalTransaction propagates out of the constructor, so no
     * wrapper is ever built without a LocalTransaction to drive.
     */
    public ConnectorLocalTxXaResource(ManagedConnection mc) throws ResourceException {
      final String METHOD = "<init>";
      m_logger.debug("ENTER", CLASS, METHOD);

      m_managedConn = mc;
	  // Fetched once; every later start begins this same LocalTransaction object.
	  m_localTx = mc.getLocalTransaction();
    }


    public void start(Xid xid, int flags) throws XAException {
      final String METHOD = "start";
      m_logger.debug("ENTER", CLASS, METHOD);

      // A transaction can only start from STATE_NOTX and only with TMNOFLAGS; it begins the
      // LocalTransaction, and a failing begin gives XAER_RMERR and leaves STATE_NOTX. TMJOIN or
      // TMRESUME give XAER_RMERR. A second start while one is running gives XAER_OUTSIDE and keeps
      // the current Xid.
      if (m_currentTxState ==
          ConnectorLocalTxXaResource.STATE_NOTX){

        m_logger.info("START_LOCAL_TX");
        if (flags == TMNOFLAGS) {
            try {
              // If begin throws, neither the state nor the Xid has changed yet, so the resource
              // stays in STATE_NOTX and a later start can try again.
              m_localTx.begin();
            } catch (ResourceException re) {
              throw new XAException(XAException.XAER_RMERR);
            }
            // Recorded only after begin succeeds, so a failed begin never leaves a stale Xid
            // paired with STATE_STARTED.
            m_currentXid = xid;
            m_currentTxState = ConnectorLocalTxXaResource.STATE_STARTED;

          return;
        } else {
          m_logger.error("JOIN_RESUME_NOT_SUPPORTED");
          throw new XAException(XAException.XAER_RMERR);
        }
      } else {
          m_logger.info("TX_IN_PROGRESS");
        // Already have one
        throw new XAException(XAException.XAER_OUTSIDE);
      }
    }

    public void end(Xid xid, int flags) throws XAException {
      final String METHOD = "end";
      m_logger.debug("ENTER", CLASS, METHOD);

      // Only a started transaction can end, which takes it back to STATE_NOTX.
      if (m_currentTxState ==
          ConnectorLocalTxXaResource.STATE_STARTED) {
          m_logger.info("END_LOCAL_TX");
        // Any other flag, for example TMSUCCESS, TMFAIL or TMSUSPEND, gives XAER_RMERR and leaves
        // the resource in STATE_STARTED.
        if (flags == TMNOFLAGS) {
            m_currentXid = xid;
            // Only the recorded state is reset here; m_localTx is neither committed nor rolled
            // back by end.
            m_currentTxState = ConnectorLocalTxXaResource.STATE_NOTX;
          return;
        } else {
            m_logger.info("JOIN_RESUME_NOT_SUPPORTED_IN_END");
          throw new XAException(XAException.XAER_RMERR);
        }
      } else {
          m_logger.info("TX_IN_PROGRESS_IN_END");
        // None started
        throw new XAException(XAException.XAER_OUTSIDE);
      }
    }

    public int prepare(Xid xid) throws XAException {
        throw new UnsupportedOperationException("Method prepare() not yet implemented.");
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        throw new UnsupportedOperationException("Method commit() not yet implemented.");
    }

    public void rollback(Xid xid) throws XAException {
        throw new UnsupportedOperationException("Method rollback() not yet implemented.");
    }

    public Xid[] recover(int flag) throws XAException {

		throw new UnsupportedOperationException("Method recover() not yet implemented.");
    }

    public void forget(Xid xid) throws XAException {

		throw new UnsupportedOperationException("Method forget() not yet implemented.");
	}

    public boolean isSameRM(XAResource other) throws XAException {

		throw new UnsupportedOperationException("Method isSameRM() not yet implemented.");
	}

    public boolean setTransactionTimeout(int seconds) throws XAException {

		throw new UnsupportedOperationException("Method setTransactionTimeout() not yet implemented.");
	}

    public int getTransactionTimeout() throws XAException {

		throw new UnsupportedOperationException("Method getTransactionTimeout() not yet implemented.");
	}


}
