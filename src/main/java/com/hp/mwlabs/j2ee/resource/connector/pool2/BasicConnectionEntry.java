package com.hp.mwlabs.j2ee.resource.connector.pool2;

import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.pool2.ConnectionEntry;
import com.hp.mw.resource.pool2.PoolUser;
import com.hp.mw.resource.pool2.ResourceDef;
import com.hp.mwlabs.j2ee.resource.connector.ConnectorLog;

import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Pool entry for one managed connection that also listens to that connection's events. Its
 * transaction state lives in m_entryState, and state changes are made while holding that object's
 * monitor.
 */
public class BasicConnectionEntry implements ConnectionEntry, ConnectionEventListener {

	/**
	 * Only one of these values is held at a time. The bit-like spacing is not used for combining
	 * them.
	 */
	private static final int S_NOTX = 1; // no tx associated

	private static final int S_ASSOC = 2; // tx associated and enlisted in it

	private static final int S_TXASSOC = 4; // tx associated, not enlisted in it

	private static final int S_INVALID = 8; // unusable

	private final Logger m_logger = ConnectorLog.getLogger(CLASS);

	protected final ResourceDef m_connectionType;

	protected final Object m_connection;

	protected final PoolUser m_user;

	protected final BasicConnectionPool m_pool;

	protected XAResource m_xaResource;

	private TransactionManager m_transactionManager;

	protected final TransactionState m_entryState;

	/**
	 * Handles handed out and not yet closed; the entry goes back to the pool only when none is
	 * left.
	 */
	private int m_openHandles = 0;

	public BasicConnectionEntry(Object conn, ResourceDef resDef, BasicConnectionPool pool,
			PoolUser user, TransactionManager transactionManager)
			throws ResourceException {
		m_connection = conn;
		m_connectionType = resDef;
		m_pool = pool;
		m_user = user;
		m_transactionManager = transactionManager;
		m_entryState = new TransactionState();
	}

	public PoolUser getUser() {
		return m_user;
	}

	public Object getConnection() {
		return m_connection;
	}

	public ResourceDef getResourceDef() {
		return m_connectionType;
	}

	public Transaction getTransaction() {
		synchronized (m_entryState) {
			return m_entryState.getTransaction();
		}
	}

	public boolean isValid() {
		return m_entryState.isValid();
	}

	void handleCreated() {
		synchronized (m_entryState) {
			m_openHandles++;
		}
	}

	// called from user enlist requests. No need to check active or registered
	// before call - will check here.
	public void enlist(final Transaction tx) {
		synchronized (m_entryState) {
			// possibility that this connection is already enlisted prior to call (due to race).

			final int txState = m_entryState.getState();
			checkState(txState == S_NOTX || txState == S_TXASSOC, " state == " + txState);
			// checkState above only logs, so this throw is what actually stops a second enlistment
			// in the current transaction.
			if (txState == S_ASSOC) { // already enlisted in current tx
				m_logger.critical("Already in transaction: " + m_entryState.getTransaction());
				throw new IllegalStateException("Already in transaction: " + m_entryState.getTransaction());
			}

			try {
				final int status = tx.getStatus();
				// An active transaction gets a real enlistment. A rollback-only one would refuse
				// enlistResource, so the entry just records the association. Any other status
				// invalidates the entry and throws.
				if (status == Status.STATUS_ACTIVE) {
					// The XAResource is fetched once and reused by every later enlist and delist
					// call.
					if (m_xaResource == null) {
						m_xaResource = m_connectionType.getXAResource(this);
					}
					m_logger.debug("ENLISTING", this, TxUtil.toString(tx));
					tx.enlistResource(m_xaResource);
					m_entryState.setTransaction(tx);

					// A synchronization is registered only when coming from S_NOTX. Coming from
					// S_TXASSOC adds none.
					if (txState == S_NOTX) {
						// register for tx. events and associate the tx. with the entry....
						tx.registerSynchronization(new ConnectionEntrySynchronization(this, tx));
					}
				}
				else if (status == Status.STATUS_MARKED_ROLLBACK) {
					// stay associated with the tx without enlisting in it
					if (txState == S_NOTX) {
						// register for tx. events and associate the tx. with the entry....
						tx.registerSynchronization(new ConnectionEntrySynchronization(this, tx));
					}
					m_entryState.setTransaction(tx);
					m_entryState.setState(S_TXASSOC);

				} else {
					invalidate();
					m_logger.error("TX_NOT_ACTIVE", TxUtil.toString(tx));
					throw new LocalizedIllegalStateException(CLASS, "TX_NOT_ACTIVE", TxUtil.toString(tx));
				}
			} catch (RollbackException rbe) {
				invalidate();
				m_logger.error("CAUGHT_EXCEPT_ENLISTING_RES", this, TxUtil.toString(tx), rbe);
				throw new LocalizedIllegalStateException(CLASS, "CAUGHT_EXCEPT_ENLISTING_RES", this, TxUtil
						.toString(tx), rbe);
			} catch (SystemException se) {
				invalidate();
				m_logger.error("CAUGHT_EXCEPT_ENLISTING_RES", m_xaResource, TxUtil.toString(tx), se);
				throw new LocalizedIllegalStateException(CLASS, "CAUGHT_EXCEPT_ENLISTING_RES", this, TxUtil
						.toString(tx), se);
			} catch (ResourceException re) {
				invalidate();
				m_logger.error("CAUGHT_EXCEPT_ENLISTING_RES", m_xaResource, TxUtil.toString(tx), re);
				throw new LocalizedIllegalStateException(CLASS, "CAUGHT_EXCEPT_ENLISTING_RES", this, TxUtil
						.toString(tx), re);
			} catch (Throwable re) {
				invalidate();
				m_logger.error("CAUGHT_EXCEPT_ENLISTING_RES", m_xaResource, TxUtil.toString(tx), re);
				throw new LocalizedIllegalStateException(CLASS, "CAUGHT_EXCEPT_ENLISTING_RES", this, TxUtil
						.toString(tx), re);
			}
		}
	}

	// called when the connection is closed or the current tx changes
	public void delist(final Transaction tx) {
		m_logger.debug("DELISTING", this, tx);

		synchronized (m_entryState) {
			final int txState = m_entryState.getState();
			// Precondition: the entry is enlisted, and in exactly this transaction. A different
			// transaction throws.
			checkState(txState == S_ASSOC, "state == " + txState);
			if (!m_entryState.inTransaction(tx)) {
				m_logger.critical("TRANSACTION_SKEW", m_entryState.getTransaction(), tx);
				throw new IllegalStateException(ResourceManager.formatString(CLASS, "TRANSACTION_SKEW",
						m_entryState.getTransaction(), tx));
			}
			// The state drops to S_TXASSOC before delisting, so the entry stays tied to the
			// transaction until afterCompletion clears it. updateConnectionState can then
			// re-enlist it in that same transaction.
			m_entryState.setState(S_TXASSOC);
			try {

				// get the status and change the conn. state (if necessary) here....
				tx.getStatus();

				// Only active or rollback-only transactions keep the entry usable. The delist flag
				// then follows validity: TMSUCCESS if still valid, TMFAIL otherwise.
				switch (tx.getStatus()) {
				case Status.STATUS_ACTIVE:
				case Status.STATUS_MARKED_ROLLBACK:
					break;

				// anything else means we should no longer take the connection from the pool
				default:
					invalidate();
					break;
				}

				if (m_entryState.isValid()) {
					tx.delistResource(m_xaResource, XAResource.TMSUCCESS);
				} else {
					tx.delistResource(m_xaResource, XAResource.TMFAIL);
				}

			} catch (Exception e) {
				if (txState == S_ASSOC) {
					m_logger.error("CAUGHT_EXCEPT_DELISTING_RES", this, tx, e);
					m_logger.log(LogConstants.LOG_LEVEL_ERROR, e);
				} else {
					m_logger.debug("CAUGHT_EXCEPT_DELISTING_RES", this, tx, e);
				}
			}
		}
	}

	/*
	 * Connection event notifier methods...
	 */

	public void connectionClosed(final ConnectionEvent event) {
		// Only the last open handle counts. Inside a transaction, closing it only delists, and the
		// entry is released later from afterCompletion. Outside one, it is released at once; an
		// invalid entry too, so that the pool destroys it. Closing while a local transaction is
		// open is an error.
		m_logger.debug("CONNECTION_CLOSED", event.getConnectionHandle());

		synchronized (m_entryState) {
			m_openHandles--;
			if (m_openHandles > 0) {
				m_logger.debug("handles still open", this);
			} else if (m_entryState.isValid()) {

				if (m_entryState.inTransaction()) {
					Transaction currentTx = m_entryState.getTransaction();
					if (currentTx == LocalTransactionMarker.INSTANCE) {
						// The state is set directly instead of calling invalidate(), so the
						// managed connection is not destroyed here.
						m_entryState.setState(S_INVALID);
						m_logger.error("INCOMPLETE_LTX");
						throw new LocalizedIllegalStateException(CLASS, "INCOMPLETE_LTX");
					}
					delist(currentTx);

				} else {
					releaseEntry();
				}
			} else {
				m_logger.debug("close called on invalid entry");
				if (m_entryState.getTransaction() == null) {
					m_pool.releaseConnection(this);
				}
			}
		}
	}

	public void connectionErrorOccurred(final ConnectionEvent event) {
		m_logger.info("CONNECTION_ERROR", event.getException());

		// the connection state is unknown here, so just invalidate the entry....
		if (m_entryState.isValid()) {
			invalidate();
		}
	}

	public void localTransactionStarted(final ConnectionEvent event) {
		m_logger.debug("localTransactionStarted", this, event);

		synchronized (m_entryState) {

			if (m_entryState.inTransaction()) {
				m_logger.error("ERR_XA_ACTIVE", this, TxUtil.toString(m_entryState.getTransaction()));
				invalidate();
				throw new IllegalStateException("ERR_XA_ACTIVE");
			}

			// The marker stands in as the transaction. This makes inTransaction() true and makes
			// updateConnectionState skip XA handling until the local transaction ends.
			m_entryState.setTransaction(LocalTransactionMarker.INSTANCE);
		}
	}

	public void localTransactionCommitted(final ConnectionEvent event) {

		m_logger.debug("localTransactionCommitted", this, event);

		synchronized (m_entryState) {
			if (m_entryState.isValid()) {

				// A commit with no local transaction is only logged. The state is left unchanged.
				if (!m_entryState.inTransaction()) {
					// log premature commit w/o local tx
					m_logger.info("ERR_NO_LTX");

				} else {
					// If an XA transaction is associated, a local commit is inconsistent. The
					// entry is invalidated and the call throws.
					if (m_entryState.getTransaction() != LocalTransactionMarker.INSTANCE) {
						invalidate();
						m_logger.error("ERR_XA_ACTIVE", this, TxUtil.toString(m_entryState.getTransaction()));
						throw new IllegalStateException("ERR_XA_ACTIVE");
					}

					m_entryState.clearTransaction();
				}
			} else {
				m_logger.debug("commit called on invalid transaction!!!");
			}
		}
	}

	public void localTransactionRolledback(final ConnectionEvent event) {
		m_logger.debug("localTransactionRolledback", this, event);

		synchronized (m_entryState) {
			if (m_entryState.isValid()) {

				if (!m_entryState.inTransaction()) {
					// log premature rollback w/o local tx
					m_logger.info("ERR_NO_LTX");

				} else {
					if (m_entryState.getTransaction() != LocalTransactionMarker.INSTANCE) {
						invalidate();
						m_logger.error("ERR_XA_ACTIVE", this, TxUtil.toString(m_entryState.getTransaction()));
						throw new IllegalStateException("ERR_XA_ACTIVE");
					}

					m_entryState.clearTransaction();
				}
			} else {
				m_logger.debug("rollback called on invalid transaction!!!");
			}
		}
	}

	/*
	 * clears the associated tx and delists the resource from it; the entry is invalidated on failure
	 */
	public void clear() {
		// The association is cleared before delisting, so the state is S_NOTX even if
		// delistResource throws. The catch then invalidates the entry.
		try {
			synchronized (m_entryState) {
				if (m_entryState.isValid()) {

					if (m_entryState.inTransaction()) {
						final Transaction currentTx = m_entryState.getTransaction();
						if (currentTx != null) {
							m_entryState.clearTransaction();
							currentTx.delistResource(m_xaResource, XAResource.TMSUCCESS);

						} else {
							m_logger.debug("current tx is null!");
						}
					}
				}
			}
		} catch (Exception e) {
			m_logger.error("Invalidating entry due to exception during 'clear'.", this, e);
			invalidate();
		}
	}

	/**
	 * marks the entry invalid, delists it as failed from any associated tx and destroys the managed
	 * connection
	 */
	public void invalidate() {
		// The transaction is read and the state changed under the lock. Delisting and destroying
		// happen after the lock is released, and their failures are ignored. Destroy runs on every
		// call, even when the entry was already invalid.
		Transaction currentTx = null;
		synchronized (m_entryState) {
			if (m_entryState.isValid()) {
				m_logger.debug("invalidate called on valid entry: ", this);
				currentTx = m_entryState.getTransaction();
				m_entryState.invalidate();
			}
		}
		if (currentTx != null) {
			try {
				currentTx.delistResource(m_xaResource, XAResource.TMFAIL);
				m_logger.debug("delisted from current tx", this);

			} catch (Exception e) {

				m_logger.debug("error delisting in invalidate", this, e);

			}
		}

		if (m_connection != null) {
			try {
				final ManagedConnection conn = (ManagedConnection) m_connection;
				conn.destroy();
				m_logger.debug("managed connection destroyed", this);

			} catch (Exception e) {

				m_logger.debug("Error destroying entry in invalidate ", this, e);

			}
		}
	}

	/*
	 * private methods --------------------------
	 */

	private void releaseEntry() {
		try {
			final int entryState = m_entryState.getState();
			// Only an entry with no transaction is cleaned up for reuse. In all cases the finally
			// block hands the entry back to the pool, including after the early return in the
			// catch.
			if (entryState == S_NOTX) { // tx not associated
				final ManagedConnection conn = (ManagedConnection) m_connection;
				conn.cleanup();
			} else if (entryState == S_INVALID) {
				m_logger.debug("releasing invalid entry (destroy)");
			} else {
				StringBuffer msgBuf = new StringBuffer("release connection called on entry in improper state: ");
				msgBuf.append(m_entryState.getState() == S_INVALID ? "INVALID" : "<tx associated ("
						+ m_entryState.getState() + ")>");
				m_logger.error(msgBuf.toString());
				invalidate();
			}

		} catch (Exception e) {
			m_logger.log(LogConstants.LOG_LEVEL_CRITICAL, e);
			invalidate();
			return;

		} finally {
			m_pool.releaseConnection(this);
		}
	}

	/** called by user methods, should be sync'd on entry by caller! */
	public void updateConnectionState() throws ResourceException, IllegalStateException {

		// Without a transaction manager this is a no-op. Otherwise it aligns the entry with the
		// calling thread's current transaction.
		if (m_transactionManager != null) {
			try {
				synchronized (m_entryState) {
					final Transaction tx = m_transactionManager.getTransaction();
					final Transaction currentTx = m_entryState.getTransaction();
					final int txState = m_entryState.getState();

					// if there's a difference in tx, do something!
					if ((currentTx != null || tx != null) && (currentTx != LocalTransactionMarker.INSTANCE)) {
						if (m_entryState.inTransaction(tx)) {
							checkCondition(txState == S_ASSOC || txState == S_TXASSOC);
							if (txState == S_TXASSOC) {
								// change state
								enlist(tx);
							}

						} else {
							m_logger.debug("TX_CHANGE_RECOGNIZED", currentTx, new Integer(System
									.identityHashCode(currentTx)), TxUtil.statusString(currentTx));
							m_logger.debug("TX_CHANGE_RECOGNIZED", tx, new Integer(System.identityHashCode(tx)),
									TxUtil.statusString(tx));

							if (currentTx != null) {
								delist(currentTx);
							}

							if (tx != null) {
								enlist(tx);
								m_pool.associateTransactionEntry(this, tx);
							}
						}
					}
				}
			} catch (SystemException se) {
				m_logger.critical("ERROR_GETTING_CURRENT_TX", this);
				m_logger.log(LogConstants.LOG_LEVEL_CRITICAL, se);
				invalidate();
			}
		}
	}

	/**
	 * Logs only and never throws; callers that must stop check again themselves.
	 */
	private void checkState(final boolean condition, final String message) {
		if (!condition) {
			m_logger.critical("Assertion failed: " + message);
		}
	}

	private void checkCondition(final boolean condition) {
		if (!condition) {
			m_logger.critical("Assertion Failed!");
		}
	}

	private static void throwResourceException(final String label, final Exception toLink) throws ResourceException {
		final ApplicationServerInternalException ai = new ApplicationServerInternalException(label);
		ai.setLinkedException(toLink);
		throw ai;
	}

	private static final class ConnectionEntrySynchronization implements Synchronization {
		private Transaction m_sourceTransaction;

		private BasicConnectionEntry m_targetEntry;

		public ConnectionEntrySynchronization(final BasicConnectionEntry entry,
				final Transaction source) {
			m_sourceTransaction = source;
			m_targetEntry = entry;
		}

		public void beforeCompletion() {
		}

		/**
		 * The entry's transaction is cleared only if it is still the one this synchronization was
		 * registered for. Pool dissociation runs either way, releaseEntry once no handle is open.
		 */
		public void afterCompletion(final int status) {

			Transaction targetTx = null;

			synchronized (m_targetEntry.m_entryState) {
				targetTx = m_targetEntry.getTransaction();
				// only clear the entry's tx if it is still the one this synchronization was registered for
				if (targetTx != null && targetTx.equals(m_sourceTransaction)) {
					m_targetEntry.m_entryState.clearTransaction();
				} else {
					m_targetEntry.m_logger.error("TX_MISMATCH", m_targetEntry, m_sourceTransaction, targetTx,
							TxUtil.statusString(status));
				}
			}

			if (targetTx != null) {
				m_targetEntry.m_pool.dissociateTransactionEntry(m_targetEntry, targetTx);
			}
			// a handle still open keeps the entry; its close releases it
			synchronized (m_targetEntry.m_entryState) {
				if (m_targetEntry.m_openHandles <= 0) {
					m_targetEntry.releaseEntry();
				}
			}
		}

	}

	// marks an entry as being in a local transaction
	private static final class LocalTransactionMarker implements Transaction {
		static final LocalTransactionMarker INSTANCE = new LocalTransactionMarker();

		public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
				SecurityException, SystemException {
			// nop
		}

		public boolean delistResource(XAResource resource, int i) throws IllegalStateException, SystemException {
			return false;
		}

		public boolean enlistResource(XAResource resource) throws RollbackException, IllegalStateException,
				SystemException {
			return false;
		}

		public int getStatus() throws SystemException {
			return Status.STATUS_ACTIVE;
		}

		public void registerSynchronization(Synchronization synchronization) throws RollbackException,
				IllegalStateException, SystemException {

		}

		public void rollback() throws IllegalStateException, SystemException {
			// nop
		}

		public void setRollbackOnly() throws IllegalStateException, SystemException {
			// nop
		}

		public boolean equals(Object o) {
			return o == this;
		}
	}

	/**
	 * Not synchronized itself; callers hold its monitor. setState changes the state without
	 * touching m_tx, while setTransaction and clearTransaction change both.
	 */
	private static final class TransactionState {
		int m_txState = S_NOTX;

		Transaction m_tx = null;

		TransactionState() {
		}

		boolean isValid() {
			return m_txState != S_INVALID;
		}

		void invalidate() {
			m_txState = S_INVALID;
		}

		Transaction getTransaction() {
			return m_tx;
		}

		boolean inTransaction() {
			return m_txState == S_ASSOC || m_txState == S_TXASSOC;
		}

		boolean inTransaction(Transaction tx) {
			boolean ret = false;
			// A null on either side never counts as a match.
			if (tx == null || m_tx == null || !tx.equals(m_tx)) {
				ret = false;
			} else {
				ret = inTransaction();
			}
			return ret;
		}

		/**
		 * Null is rejected. Setting a transaction always makes the state S_ASSOC.
		 */
		void setTransaction(Transaction tx) {
			if (tx == null)
				throw new IllegalArgumentException("null tx");

			m_tx = tx;
			m_txState = S_ASSOC;
		}

		void clearTransaction() {
			m_tx = null;
			m_txState = S_NOTX;
		}

		void setState(int state) {
			m_txState = state;
		}

		int getState() {
			return m_txState;
		}
	}

	public static final String CLASS = BasicConnectionEntry.class.getName();
}
