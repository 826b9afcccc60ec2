package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.pool.ConnectionEntry;
import com.hp.mw.resource.pool.ConnectionEntryStatus;
import com.hp.mw.resource.pool.ConnectionPool;
import com.hp.mw.resource.pool.PoolUser;
import com.hp.mw.resource.pool.ResourceDef;

import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * This class serves as the basic implementation of a connection to a
 * resource.  It handles the transaction management of the resource type.
 * It only lazily enlists the connection with the transaction context.
 * That is, it will only enlist with that context when requested to do so.
 * 
 */
public class BasicConnectionEntry
    implements ConnectionEntry, Synchronization, ConnectionEventListener
{
    // Class Constants
    public static final String CLASS = BasicConnectionEntry.class.getName();
    private Logger m_logger = LogChannelFactory.getChannel().getLogger();
    protected final ClientBag m_clients = new ClientBag();
    
    // Constructor Data
    protected final PoolUser m_connectionUser;
    
    // Management Data
    protected ConnectionPool m_parentPool;
    /**
     * Set to null by destroy().
     */
    protected Object m_connection;
    protected ResourceDef m_connectionType;
    protected Transaction m_tx;
    protected XAResource m_xaResource;
    // Transaction Mgmt
    private TransactionManager m_transactionManager = null;
    // Local Tx Detection
    private boolean m_localTxInProgress = false;
    
    /**
     * The constructor calls setupEventListeners last, after all fields are set.
     */
    public BasicConnectionEntry(Object conn, ResourceDef resDef,
        ConnectionPool pool, PoolUser user,
        TransactionManager transactionManager)
        throws ResourceException
    {
        String METHOD = "<init>";
        m_logger.debug("ENTER", CLASS, METHOD);
        
        m_connection = conn;
        m_connectionType = resDef;
        m_parentPool = pool;
        m_connectionUser = user;
        m_transactionManager = transactionManager;
        setupEventListeners();
    }

    /**
     * This method enlists the BasicConnectionEntry in the transaction context
     * passed in.  If no such context exists, the entry will remain unenlisted.
     * This method <b>never</b> throws an exception.
     */
    public void enlist(Transaction tx)
    {
        String METHOD = "enlist";
        m_logger.debug("ENTER", CLASS, METHOD);
        if (isActive(tx))
        {
            try
            {
                if (m_xaResource == null)
                {
                    // The XAResource is fetched once and reused for every later enlist and delist.
                    m_xaResource = getResourceDef().getXAResource(this);
                }
                tx.enlistResource(m_xaResource);
                // This runs only after enlistResource returns, so m_tx is set only for a
                // successful enlistment. It also registers this entry for afterCompletion. A
                // ResourceException from here falls into the general catch below.
                setTransaction(tx);
            }
            catch (SystemException se)
            {
                // Failures are logged and swallowed, so this method never throws. m_tx keeps its
                // previous value.
                m_logger.warn("CAUGHT_EXCEPT_ENLISTING_RES", m_xaResource, tx,
                    se);
            }
            catch (IllegalStateException ise)
            {
                m_logger.warn("CAUGHT_EXCEPT_ENLISTING_RES", m_xaResource, tx,
                    ise);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                m_logger.error("CAUGHT_EXCEPT_ENLISTING_RES_GENERAL",
                    m_xaResource, e);
            }
        }
        else
        {
            m_logger.debug("ENLIST_TX_NOT_ACTIVE");
        }
    }
    
    /**
     * This method delists the BasicConnectionEntry in the transaction context
     * passed in.  <b>Never</b> throws an exception.
     */
    public void delist(Transaction tx)
    {
        String METHOD = "delist";
        m_logger.debug("ENTER", CLASS, METHOD);
        if (isCurrent(tx))
        {
            try
            {
                // Delisting with TMSUCCESS ends this resource's work in the transaction.
                // clearTransaction runs only if the delist succeeds.
                tx.delistResource(m_xaResource, XAResource.TMSUCCESS);
                clearTransaction();
            }
            catch (SystemException se)
            {
                m_logger.warn("CAUGHT_EXCEPT_DELISTING_RES", m_xaResource, tx,
                    se);
            }
            catch (IllegalStateException ise)
            {
                m_logger.warn("CAUGHT_EXCEPT_ENLISTING_RES", m_xaResource, tx,
                    ise);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                m_logger.error("CAUGHT_EXCEPT_DELISTING_RES_GENERAL",
                    m_xaResource, e);
            }
        }
        else
        {
            m_logger.debug("DELIST_TX_NOT_ACTIVE");
        }
    }
    
    /**
     * Determines whether the transaction passed in is currently active.  It
     * shall return true for a transaction in either ACTIVE or MARKED_ROLLBACK
     * states.
     */
    private boolean isActive(Transaction tx)
    {
        String METHOD = "isActive";
        m_logger.debug("ENTER", CLASS, METHOD);
        boolean txActive = false;
        
        if (tx != null)
        {
            try // Ensure the transaction is active
            {
                int txStatus = tx.getStatus();
                // MARKED_ROLLBACK counts as active, so a rollback-only transaction is still
                // delisted. Any other status, a null tx, or a failing getStatus gives false.
                txActive = 
                    (txStatus == Status.STATUS_ACTIVE ||
                     txStatus == Status.STATUS_MARKED_ROLLBACK);
            }
            catch (Exception e)
            {
                m_logger.debug("EXCEPTION_GETTING_TX_STATUS", e);
            }
        }
        else
        {
            m_logger.debug("NULL_TX");
        }
        return txActive;
    }

    /**
     * Determines whether the named transaction is the current active
     * transaction context for this connection, if any.
     */
    private boolean isCurrent(Transaction tx)
    {
        String METHOD = "isActive";
        m_logger.debug("ENTER", CLASS, METHOD);
        // This is an identity comparison. Only the transaction this entry remembers, and only
        // while it is active, qualifies for delisting.
        return ((m_tx == tx) && isActive(tx));
    }

    /**
     * Remembers the transaction context for kept-open connections
     */
    public void setTransaction(Transaction tx) throws ResourceException
    {
        String METHOD = "setTransaction";
        m_logger.debug("ENTER", CLASS, METHOD);
        if (tx == null)
        {
            m_logger.warn("CALLED_WITH_NULL_TX");
            throw new ApplicationServerInternalException("BasicConnectionEntry.setTransaction: Called with NULL transaction!");
        }
        else
        {
            try
            {
                // m_tx is assigned before registration and reset if registration fails. A
                // remembered transaction therefore always has this entry registered for
                // afterCompletion.
                m_tx = tx;
                m_tx.registerSynchronization(this);
            }
            catch (SystemException se)
            {
                m_tx = null;
                throwResourceException("", se);
            }
            catch (RollbackException se)
            {
                m_tx = null;
                throwResourceException("", se);
            }
        }
    }
    
    /**
     * Clears the remembered transaction
     */
    public void clearTransaction()
    {
        String METHOD = "clearTransaction";
        m_logger.debug("ENTER", CLASS, METHOD);
        m_tx = null;
    }

    /**
     * Returns the remembered transaction, if any.  The transaction is not guaranteed to be active.
     */
    public Transaction getTransaction()
    {
        String METHOD = "getTransaction";
        m_logger.debug("ENTER", CLASS, METHOD);
        return m_tx;
    }

    // Synchronization Implementation. These methods are called by the TM, to
    // notify that we need to clear our transaction once we're completed.
    public void beforeCompletion()
    { // Nothing to do here; registration ensures we receive an afterCompletion.
        String METHOD = "beforeCompletion";
        m_logger.debug("ENTER", CLASS, METHOD);
    }
    
    public void afterCompletion(int status)
    { // The transaction has completed, so forget it.
        String METHOD = "afterCompletion";
        m_logger.debug("ENTER", CLASS, METHOD);
        m_logger.debug("AFTER_COMPLETION", this, String.valueOf(status));
        if (m_tx != null)
        {
            // Clearing m_tx drops the remembered transaction from getClientCount and hasClient.
            m_tx = null;
        }
    }

    /**
     * Client methods are synchronized on the entry. getClients is not, and returns the bag's
     * iterator directly.
     */
    public synchronized void addClient(Object client)
    {
        String METHOD = "addClient";
        m_logger.debug("ENTER", CLASS, METHOD);
        m_clients.add(client);
    }

    public synchronized boolean removeClient(Object client)
    {
        String METHOD = "removeClient";
        m_logger.debug("ENTER", CLASS, METHOD);
        boolean ret = m_clients.remove(client);
        m_logger.debug("REMOVE_CLIENT", client, ((ret) ? "true" : "false"));
        return ret;
    }

    public synchronized boolean hasClient(Object client)
    {
        String METHOD = "hasClient";
        m_logger.debug("ENTER", CLASS, METHOD);
        if (client == null)
        {
            throw new IllegalArgumentException("Null client");
        }

        m_clients.updateReferences();
        boolean ret = m_clients.contains(client);
        if (!ret)
        {
            // The remembered transaction itself counts as a client, so passing it in returns true
            // even with no handles open.
            ret = client.equals(m_tx);
        }

        return ret;
    }
    
    public synchronized boolean hasClients()
    {
        String METHOD = "hasClients";
        m_logger.debug("ENTER", CLASS, METHOD);
        return (getClientCount() > 0);
    }

    public Iterator getClients()
    {
        String METHOD = "getClients";
        m_logger.debug("ENTER", CLASS, METHOD);
        m_clients.updateReferences();
        return m_clients.iterator();
    }

    public synchronized int getClientCount()
    {
        String METHOD = "getHandleCount";
        m_logger.debug("ENTER", CLASS, METHOD);
        m_clients.updateReferences();
        int clientCount = m_clients.size();
        // A remembered transaction counts as one extra client. Example: 2 open handles and a
        // remembered transaction give 3. With 0 handles, hasClients() still returns true until
        // afterCompletion clears m_tx.
        if (m_tx != null)
        {
            clientCount++;
        }
        return clientCount;
    }

    public synchronized Object getConnection()
    {
        String METHOD = "getConnection";
        m_logger.debug("ENTER", CLASS, METHOD);
        return m_connection;
    }

    public synchronized ResourceDef getResourceDef()
    {
        String METHOD = "getConnectionType";
        m_logger.debug("ENTER", CLASS, METHOD);
        return m_connectionType;
    }

    // ConnectionEventListener Implementation
    public void connectionClosed(ConnectionEvent event)
    {
        String METHOD = "connectionClosed";
        m_logger.debug("ENTER", CLASS, METHOD);
        Object handle = event.getConnectionHandle();
        m_logger.debug("CONNECTION_CLOSED", handle);
        try
        {
            // Delist from a still-remembered transaction when the handle closes.
            if (m_tx != null)
            {
                m_logger.debug("CONNECTION_CLOSED_DELIST", m_xaResource, m_tx, 
                    m_connection);
                m_tx.delistResource(m_xaResource, XAResource.TMSUCCESS);
            }
        }
        catch (Exception e)
        {
            m_logger.debug("ERROR_DELISTING_RESOURCE", printStatus(m_tx), e);
        }
        // The handle is removed whether or not the delist succeeded. Delist failures are logged
        // only at debug level.
        if (!removeClient(handle))
        {
            m_logger.warn("CLIENT_NOT_FOUND", handle);
        }
    }

    public void connectionErrorOccurred(ConnectionEvent event)
    {
        String METHOD = "connectionErrorOccurred";
        m_logger.debug("ENTER", CLASS, METHOD);
        m_logger.error("DELISTING_RES_TMFAIL");
        try
        {
            if (m_tx != null)
            {
                // TMFAIL, unlike the TMSUCCESS used on a normal close, tells the transaction that
                // work on this resource failed.
                m_tx.delistResource(m_xaResource, XAResource.TMFAIL);
            }
        }
        catch (Exception e)
        {
            m_logger.warn("ERROR_DELISTING_RESOURCE_DURING_CONN_ERROR", e);
        }
        // The pool removes only an entry without clients, so the broken connection's handles and
        // transaction are dropped first. This must come before destroy(), because destroy() nulls
        // m_parentPool and the removal would then fail.
        m_clients.clear();
        clearTransaction();
        m_parentPool.removeConnectionEntry(this);
        destroy();
    }

    public synchronized void localTransactionStarted(ConnectionEvent event)
    {
        String METHOD = "localTransactionStarted";
        m_logger.debug("ENTER", CLASS, METHOD);
        // A local transaction may not start while an XA transaction is remembered. The flag stays
        // false in that case.
        if (m_tx != null)
        {
            throw new IllegalStateException("Transaction interleaving error: Attempt to start local transaction while transaction in progress.");
        }
        else
        {
            m_localTxInProgress = true;
        }
    }

    public synchronized void localTransactionCommitted(ConnectionEvent event)
    {
        String METHOD = "localTransactionCommitted";
        m_logger.debug("ENTER", CLASS, METHOD);
        if (m_tx != null)
        {
            m_logger.error("ERR_XA_ACTIVE");
            throw new IllegalStateException("Illegal state: active XA transaction!");
        }

        // A commit without a matching start is logged but not rejected. The flag is cleared either
        // way.
        if (!m_localTxInProgress)
        {
            m_logger.error("ERR_NO_LTX");
        }
        m_localTxInProgress = false;
    }

    public synchronized void localTransactionRolledback(ConnectionEvent event)
    {
        String METHOD = "localTransactionRolledback";
        m_logger.debug("ENTER", CLASS, METHOD);
        if (m_tx != null)
        {
            m_logger.error("ERR_XA_ACTIVE");
            throw new IllegalStateException("Illegal state: active XA transaction!");
        }

        // As with commit, an unmatched rollback is logged and the flag is still cleared.
        if (!m_localTxInProgress)
        {
            m_logger.error("ERR_NO_LTX");
        }

        m_localTxInProgress = false;
    }
    
    public PoolUser getUser()
    {
        String METHOD = "getConnectionSubject";
        m_logger.debug("ENTER", CLASS, METHOD);
        return m_connectionUser;
    }
    
    /**
     * After this call getConnection() returns null and m_parentPool is null. Any later event that
     * reaches the pool would fail.
     */
    public void destroy()
    {
        String METHOD = "destroy";
        m_logger.debug("ENTER", CLASS, METHOD);
        // Prevent resource leakage when connections die
        m_connection = null;
        m_parentPool = null;
        m_clients.clear();
    }

    /**
     * This is called from the constructor, so an override runs before the subclass's own field
     * initializers and constructor body.
     */
    protected void setupEventListeners()
    {
        String METHOD = "setupEventListeners";
        m_logger.debug("ENTER", CLASS, METHOD);
    }

    public String toString()
    {
        return super.toString();
    }
    
    public String getDescription()
    {
        String METHOD = "getDescription";
        m_logger.debug("ENTER", CLASS, METHOD);
        StringBuffer retBuf = new StringBuffer();
        retBuf.append("BasicConnectionEntry@").append(hashCode()).append("<")
            .append(m_connection).append("> (").append(getStatus())
            .append(")");
        return retBuf.toString();
    }
    
    public ConnectionEntryStatus getStatus()
    {
        String METHOD = "getStatus";
        m_logger.debug("ENTER", CLASS, METHOD);
        return new BasicConnectionEntryStatus (this);
    }
    
    /**
     * An empty label is passed by setTransaction. The cause is carried only as the linked
     * exception.
     */
    private static void throwResourceException (String label,
        Exception toLink)
        throws ResourceException
    { // Wraps and rethrows the given exception.
        ApplicationServerInternalException ai =
            new ApplicationServerInternalException (label);
        ai.setLinkedException (toLink);
        throw ai;
    }
    
    /**
     * Errors are logged, not thrown, so a caller never sees a failure to reconcile the
     * transaction.
     */
    public void updateConnectionState()
    { // Begin Tx Management
        m_logger.debug("UPDATE_CONNECTION_STATE");
        try // TRANSACTION MANAGEMENT
        {
            manageTransactionAssociation();
        } // try
        catch (ResourceException re)
        {
            // Only the linked exception's message is logged. Both ResourceExceptions thrown on
            // this path carry one.
            m_logger.error("MANAGE_TRANSACTION_ERROR", 
                re.getLinkedException().getMessage());
        }
    }
    
    /**
     * Reconciles this entry with the calling thread's transaction, compared by reference. Example:
     * if T1 is remembered and still active and T2 is now current and active, T1 is delisted (which
     * clears m_tx) and T2 is enlisted. If the current transaction is null, T1 is only delisted.
     * With no transaction manager, nothing is done at all.
     */
    private void manageTransactionAssociation()
        throws ResourceException
    { // Begin Method manageTransactionAssociation()
        String METHOD = "manageTransactionAssociation";
        m_logger.debug("ENTER", CLASS, METHOD);
        // Business Logic (for transactions)
        // 1) If the tx has changed, delist the old tx (if necess.)
        // 2) If the new tx is active, enlist it.
        // 3) If neither are active, leave as is
        // 4) Whenever the tx has changed, record the current tx once enlisted (or none).
        Transaction tx = null;
        if (m_transactionManager != null)
        {
            try
            {
                tx = m_transactionManager.getTransaction();
            }
            catch (SystemException se)
            {
                String message = ResourceManager.getString(CLASS,
                    "ERROR_GETTING_CURRENT_TX");
                m_logger.error("ERROR_GETTING_CURRENT_TX");
                ResourceException re = new ApplicationServerInternalException(
                    message);
                re.setLinkedException(se);
                throw re;
            }
            boolean txChange = (tx != m_tx);
    
            if (txChange) // If the tx has changed...
            {
                m_logger.debug("TX_CHANGE_RECOGNIZED", tx, m_tx);
                if (isActive(m_tx))
                { // ...and the old one was active [1]
                    m_logger.debug("DELISTING_OLD_TX");
                    delist(m_tx); // Clear the association
                }
                if (isActive(tx))
                { // ...and the new one is active [2]
                    m_logger.debug("ENLISTING_NEW_TX");
                    // enlist both enlists and remembers tx. On failure it only logs, and tx is
                    // not remembered.
                    enlist(tx); // Enlist in the new one
                }
                // Only a null tx is recorded here. A transaction is remembered through
                // setTransaction alone, which registers this entry for afterCompletion; one that
                // failed to enlist, or is not active, would never be cleared and would count as a
                // client for good. The next call then tries to enlist it again.
                if (tx == null)
                {
                    m_tx = tx; // Set current, for tracking granularity
                }
                // If neither, no harm (handled in called methods)
                // Keep track of the current transaction once enrolled, or of none. [4]
            }
        }
        else
        {
            m_logger.debug("SKIPPING_TX_MANAGEMENT");
        }
    } // end of manageTransactionAssociation

    /**
     * This never throws. A null tx, a failing getStatus, and an unrecognized code each yield a
     * marker string instead.
     */
    public static String printStatus(Transaction tx)
    {
        if (tx != null)
        {
            String statStr = null;
            try
            {
                int txStatus = tx.getStatus();
                
                switch(txStatus)
                {
                    case Status.STATUS_ACTIVE:
                        statStr = "STATUS_ACTIVE";
                        break;
                    case Status.STATUS_COMMITTED:
                        statStr = "STATUS_COMMITTED";
                        break;
                    case Status.STATUS_COMMITTING:
                        statStr = "STATUS_COMMITTING";
                        break;
                    case Status.STATUS_MARKED_ROLLBACK:
                        statStr = "STATUS_MARKED_ROLLBACK";
                        break;
                    case Status.STATUS_NO_TRANSACTION:
                        statStr = "STATUS_NO_TRANSACTION";
                        break;
                    case Status.STATUS_PREPARED:
                        statStr = "STATUS_PREPARED";
                        break;
                    case Status.STATUS_PREPARING:
                        statStr = "STATUS_PREPARING";
                        break;
                    case Status.STATUS_ROLLEDBACK:
                        statStr = "STATUS_ROLLEDBACK";
                        break;
                    case Status.STATUS_ROLLING_BACK:
                        statStr = "STATUS_ROLLING_BACK";
                        break;
                    case Status.STATUS_UNKNOWN:
                        statStr = "STATUS_UNKNOWN";
                        break;
                    default:
                        statStr = "!!_INVALID_STATUS_!!";
                        break;
                }
            } // ...try // STATUS
            catch (Exception e)
            {
                statStr = "!!_EXCEPTION_!! (" + e + ")";

            } // ...catch
            return statStr;
        } // ...if (tx != null)
        else
        {
            return "!!_NULL_TX_!!";
        } // ...if (tx == null)

    } // End of printStatus()
    
/**
 * An immutable snapshot taken at construction. Later changes to the entry are not reflected.
 */
private static class BasicConnectionEntryStatus
    implements ConnectionEntryStatus
{
    String desc;
    
    boolean isInTx;
    
    int[] clientHashes;
    
    /**
     * Builds a description such as "tx=null,clnts=(12,34)". The tx part is the numeric Status
     * value, or "*" if reading it fails.
     */
    BasicConnectionEntryStatus (BasicConnectionEntry entry)
    { // Include:
      // tx status
      // client hash codes
        StringBuffer descBuf = new StringBuffer ();
        
        // Transaction information
        isInTx = (entry.m_tx != null);
            
        descBuf.append ("tx=");
        if (isInTx)
        {        
            try
            {
                descBuf.append (entry.getTransaction ().getStatus ());
            }
            catch (Exception e)
            {
                descBuf.append ("*");
            }
        }
        else
        {
            descBuf.append ("null");
        }
        // Client information 
        entry.m_clients.updateReferences ();
        // updateReferences is called before every read of the client bag's contents or size, here
        // and throughout the entry.
        Object[] clients = entry.m_clients.toArray (new Object[0]);
        clientHashes = new int[clients.length];
        descBuf.append (",clnts=(");
        for (int i = 0; i < clients.length; i++)
        {
            // A null client keeps hash 0 but still occupies a slot and is counted.
            if (clients[i] != null)
            {
                clientHashes[i] = clients[i].hashCode ();
            }
            descBuf.append (clientHashes[i]);
            if (i < (clients.length - 1))
            {
                descBuf.append (',');
            }
        }
        descBuf.append (')');
        // make the string
        desc = descBuf.toString ();
    }

    public boolean isInTransaction ()
    {
        return isInTx;
    } // End of isInTransaction()
    
    /**
     * Unlike the entry's getClientCount, this does not add one for a remembered transaction.
     */
    public int getClientCount ()
    {
        return clientHashes.length;
    } // End of getClientCount()
    
    public int[] getClientHashes ()
    {
        return clientHashes;
    } // End of getClientHashes()
    
    public String toString ()
    {
        return desc;
    } // End of toString()

} // End of BasicConnectionEntryStatus


} // End of Class BasicConnectionEntry
