/*
 * Pools connector connection entries for a single resource definition and hands clients connection
 * handles backed by them. getConnection checks the requested definition and reads the current
 * usable transaction. It then looks for an entry already enlisted in that transaction for the same
 * user, then for an unenlisted entry used by this client or by no client, and otherwise creates
 * one, evicting one idle entry when the size limit is reached. The handle from the resource
 * definition is enlisted in the transaction if needed, wrapped in a dynamic proxy unless the
 * connection dispatches its own state events, and recorded as a client of the entry in place of
 * the caller. Entries live in one map keyed by their underlying connection object, and close,
 * error and local-transaction events throw UnsupportedOperationException.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.pool.ConnectionEntry;
import com.hp.mw.resource.pool.ConnectionPool;
import com.hp.mw.resource.pool.ConnectionPoolEventListener;
import com.hp.mw.resource.pool.ConnectionSelector;
import com.hp.mw.resource.pool.PoolUser;
import com.hp.mw.resource.pool.ResourceDef;
import com.hp.mwlabs.j2ee.resource.connector.adapter.ConnectionStateDispatcher;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class BasicConnectionPool implements ConnectionPool, ConnectionPoolEventListener {

    public static final String CLASS = BasicConnectionPool.class.getName();
    private Logger m_logger = LogChannelFactory.getChannel().getLogger();

    /**
     * Maps each entry's underlying connection object, from entry.getConnection(), to its
     * ConnectionEntry. Candidate sets and ConnectionSelector work with these keys, and
     * releaseConnection and removeConnectionEntry look entries up by them.
     */
    private HashMap m_connections = new HashMap();
    private ResourceDef m_resourceDef;
    /**
     * Only triggers eviction in createConnectionEntry, and zero or a negative value disables it.
     * When no entry is idle, the new entry is added anyway, so the map can grow past this value.
     */
    private int m_maxConns;
    /**
     * May be null, in which case getCurrentTransaction logs an error and returns null, so every
     * lookup takes the non-transactional path.
     */
    private TransactionManager m_transactionManager;

    public BasicConnectionPool(ResourceDef resDef, int maxSize, TransactionManager transactionManager) {

        final String METHOD = "<init>";
        m_logger.debug("ENTER", CLASS, METHOD);

        m_resourceDef = resDef;
        m_maxConns = maxSize;
        m_transactionManager = transactionManager;
    }

    /**
     * Leaves every field unset, so setResourceDef, setMaxSize and setTransactionManager must
     * supply them before the pool is used.
     */
    public BasicConnectionPool() {}

    public void setResourceDef(ResourceDef resDef) {
        m_resourceDef = resDef;
    }

    public void setMaxSize(int mx) {
        m_maxConns = mx;
    }

    public void setTransactionManager(TransactionManager mgr) {
        m_transactionManager = mgr;
    }

    /**
     * Does nothing, because entries are created lazily by the first getConnection call.
     */
    public synchronized void start()    {
    }


    /*
     * ConnectionPool implementation
     */

    public ResourceDef getResourceDef(Object resourceType)   {

        final String METHOD = "getResourceDef";
        m_logger.debug("ENTER", CLASS, METHOD);

        if (resourceType != null)   {
            m_resourceDef.getResourceTypeName();
        }

        // Whatever resourceType is, the single definition this pool serves is returned.
        return m_resourceDef;
    }


    /**
     * Runs entirely under the pool's monitor. The order is: resolve the transaction, get or create
     * an entry (which adds the caller as a client), register a state listener, get a handle from
     * the definition, enlist, proxy, and finally swap the caller for the handle in the entry's
     * clients. Returns null when the definition yields no handle.
     */
    public synchronized Object getConnection(Object client, ResourceDef resDef, PoolUser user) throws ResourceException {

        // Cleared below when the connection dispatches state events itself, since the entry then
        // learns about the handle's use directly.
        boolean useDynamicProxy = true;

        final String METHOD = "getConnection";
        m_logger.debug("ENTER", CLASS, METHOD);

        m_logger.debug("GET_CONNECTION", client, resDef, user);

        // This impl is restricted to just one type, so just verify
        // the ResourceDef is the one I have.

        if (!resDef.equals(m_resourceDef))   {
            // Any definition other than the configured one is rejected before any entry is
            // touched.
            throw new    ResourceException(ResourceManager.formatString(CLASS,
                                                                     "INVALID_DEFINITION", resDef, this));
        }

        // Retreive the transaction context (if one exists)

        Transaction tx = getCurrentTransaction();

        // Get the connection entry for the user, and then
        // allocate a connection from the resource manager.

        ConnectionEntry entry = getConnectionEntry(client, user, tx);

        /*
         * If the underlying connection supports the ConnectionStateDispatcher
         * interface, register the entry as a connection state listener.
         */

        Object handle = null;

        // The entry is registered as the connection's state listener on every request that reaches
        // this point, including when an existing entry is reused.
        if (entry.getConnection() instanceof ConnectionStateDispatcher)   {

            ConnectionStateDispatcher listener = (ConnectionStateDispatcher)entry.getConnection();
            listener.addConnectionStateListener(entry);

            // No need to wrap the connection in a dynamic proxy in this case.

            useDynamicProxy = false;
            m_logger.debug("REGISTERED_CONNECTION_STATE_LISTENER", entry);
        }

        /**
         * The connection reference is not the same as the
         * handle the client uses to interact with the
         * underlying connection.
         */

        handle = m_resourceDef.getConnectionHandle(entry);

        if (handle != null)   {

            m_logger.debug("GOT_CONNECTION_HANDLE", client, user);

            // An entry found through getTransactionEntry already carries tx, so only fresh or
            // non-transactional entries get enlisted here.
            if ((tx != null) && (entry.getTransaction() == null))   {
                m_logger.debug("ASSOC_WITH_TX", tx);
                entry.enlist(tx);
            }

            if (useDynamicProxy)    {
               // If getConnectionProxy fails it returns null rather than throwing, and the check
               // below turns that into a ResourceException after releasing the caller's hold.
               handle = getConnectionProxy(handle, entry);
               if (handle == null)   {
                   // The proxy could not be built: the entry is given back and the request fails.
                   releaseConnection(client, entry);
                   throw new ResourceException("Cannot create the proxy of the connection handle");
               }
            }

            // Recording the handle in place of the caller object that getConnectionEntry added
            // keeps the entry marked in use for as long as the handle is held.
            entry.addClient(handle);
            entry.removeClient(client);

        } else   {
            // Problem allocating resources.
            m_logger.debug("HANDLE_ALLOC_FAILED");
            // With no handle, the caller's client reference is dropped so the entry can become
            // idle and be reused, and null is returned.
            releaseConnection(client, entry);
        }
        return handle;
    }


    /**
     * Only an ACTIVE or MARKED_ROLLBACK transaction is returned. Every other known status yields
     * null, so the connection is handed out unenlisted. Exceptions from the manager or the
     * transaction are logged rather than thrown.
     */
    protected Transaction getCurrentTransaction()   {

        final String METHOD = "getConnection";
        m_logger.debug("ENTER", CLASS, METHOD);

        Transaction retTx = null;

        try   {
            if (m_transactionManager != null)   {

                retTx = m_transactionManager.getTransaction();

                if (retTx != null)   {

                    int txStatus = retTx.getStatus();

                    switch (txStatus)   {

                        // Valid
                        case Status.STATUS_ACTIVE :
                        // A transaction marked for rollback is still treated as current, so
                        // further requests inside it share its enlisted entry.
                        case Status.STATUS_MARKED_ROLLBACK : break;

                        // Invalid
                        case Status.STATUS_COMMITTED :
                        case Status.STATUS_COMMITTING :
                        case Status.STATUS_UNKNOWN :
                        case Status.STATUS_NO_TRANSACTION :
                        case Status.STATUS_PREPARED :
                        case Status.STATUS_PREPARING :
                        case Status.STATUS_ROLLEDBACK :
                        case Status.STATUS_ROLLING_BACK :

                             // A finished or finishing transaction cannot take a new enlistment,
                             // so the request is served as if there were no transaction.
                             retTx = null;
                             break;

                        default : throw new IllegalStateException("Unknown transaction status: " +
                                                                   txStatus);
                   }
                }

            } else   {
                m_logger.error("NO_TX_MANAGER");
            }
        } catch (Exception    e)   {
            m_logger.error("UNEXPECTED_EXCEPTION_GETTING_TX", e);
        }

        return retTx;
    }



    /**
     * Tries three sources in order: an entry enlisted in tx for this user, an unenlisted candidate
     * for this client and user, and finally a new entry. A null tx skips the first step.
     */
    public synchronized ConnectionEntry getConnectionEntry(Object client, PoolUser user, Transaction tx)
                                       throws ResourceException {

        final String METHOD = "getConnectionEntry";
        m_logger.debug("ENTER", CLASS, METHOD);

        ConnectionEntry iConn = null;

        m_logger.debug("GET_CONNECTION_ENTRY", user, tx);

        if (tx != null)   {
            iConn = getTransactionEntry(tx, user);
        }

        if (iConn == null)   {
            iConn = getNonTransactionEntry(client, user);

        }

        if (iConn == null)   {

           iConn = createConnectionEntry(client, user, tx);
           m_logger.debug("CREATED_ENTRY");

       } else   {
          // A new entry gets the client inside createConnectionEntry, so only reused entries need
          // it added here.
          iConn.addClient(client);
       }

        m_logger.debug("RETURNING_ENTRY");
        return iConn;
    }

    /*
     * Create a new connection entry through the resource definition and
     * add it to the pool, first destroying one idle entry if the pool is full.
     */

    protected ConnectionEntry createConnectionEntry(Object client, PoolUser user, Transaction tx)
                                                     throws ResourceException   {


        // The new entry is created before any eviction. At the limit, one more connection briefly
        // exists alongside the one about to be destroyed.
        final String METHOD = "createConnectionEntry";
        m_logger.debug("ENTER", CLASS, METHOD);

        ConnectionEntry connEntry = null;
        connEntry = m_resourceDef.createConnectionEntry(this, user);
        connEntry.addClient(client);

        // Now check the pool size, and if we're at the max, remove
        // an entry that no clients use.

        m_logger.debug("MAX_CONNECTIONS", String.valueOf(m_maxConns),
                       (m_connections.size() >= m_maxConns ? "true" : "false"));

        // Example: with a limit of 5 and 5 entries, the scan destroys the first entry that has no
        // clients and no transaction, and adding the new one brings the count back to 5. If none
        // qualifies, the count becomes 6. With a limit of 0, nothing is ever evicted.
        if ( (m_maxConns > 0) && (m_connections.size() >= m_maxConns))   {

            m_logger.debug("REMOVING_CONNECTIONS");
            Iterator conns = m_connections.keySet().iterator();

            while (conns.hasNext())  {

                Object key = conns.next();
                ConnectionEntry entry = (ConnectionEntry)m_connections.get(key);

                // Ok, we've got an idle connection, destroy it.
                if ( !entry.hasClients() && (entry.getTransaction() == null) )   {
                    m_logger.debug("REMOVING_ENTRY", entry);
                    // Removing through the map while iterating its key set is tolerated only
                    // because the loop breaks right away. Another next() call would throw
                    // ConcurrentModificationException.
                    m_connections.remove(key);
                    entry.destroy();
                    break;
                }
             }
        }

        addConnectionEntry(connEntry);
        return     connEntry;
    }

    /**
     * Scans linearly for the first entry whose transaction equals tx and whose user equals user,
     * or whose user is null when user is null. Returns null when nothing matches, which sends the
     * caller on to the non-transactional search.
     */
    protected ConnectionEntry getTransactionEntry(Transaction tx, PoolUser user)  {

        final String METHOD = "getTransactionEntry";
        m_logger.debug("ENTER", CLASS, METHOD);

        ConnectionEntry entry    = null;
        ConnectionEntry retEntry = null;

        Transaction entryTx = null;
        PoolUser    entryUser = null;

        m_logger.debug("GET_TRANSACTION_ENTRY", tx);

        Iterator entries = m_connections.values().iterator();

        // Setting retEntry ends the loop, so the continue after a match stops the scan at the
        // first matching entry.
        while (entries.hasNext() && (retEntry == null))  {

            entry = (ConnectionEntry)entries.next();
            if (entry == null)   {
                continue;
            }

            entryTx = entry.getTransaction();

            if (entryTx != null)   {

                if (entryTx.equals(tx))   {

                    entryUser = entry.getUser();

                    if ((entryUser != null) && entryUser.equals(user))   {
                        retEntry = entry;
                        continue;
                    }

                    if ((entryUser == null) && (user == null))   {
                       retEntry = entry;
                    }
                }
            }
        }
        return retEntry;
    }


    /**
     * Returns an existing unenlisted entry or null. Null sends getConnectionEntry on to create a
     * new entry.
     */
    protected ConnectionEntry getNonTransactionEntry(Object client, PoolUser user)   {

        final String METHOD = "getNonTransactionEntry";
        m_logger.debug("ENTER", CLASS, METHOD);

        ConnectionEntry retConn = null;

       /*
        * Create a Set of all connections that:
        *
        * 1) Are not enlisted in a transaction.
        * 2) Represent the correct user logon
        * 3) Are used by this client, or failing that, by no client.
        */

        Set candidateSet = createCandidateSet(client, user);

        if (!candidateSet.isEmpty())   {

            Object conn = null;

           /**
            * Ask the resource definition which connection to use.
            */
            if (m_resourceDef instanceof ConnectionSelector)   {

                 m_logger.debug("DELEGATING_SELECTION");
                 // The selector receives the set of underlying connection objects, not entries. It
                 // may return null, which leads to a new entry being created.
                 conn = ((ConnectionSelector)m_resourceDef).selectConnection(candidateSet, user);

             } else   {

                 /*
                  * Default to taking the first one in the set.
                  */

                 conn = candidateSet.iterator().next();
            }

           /**
            * Return the connection entry for the selected connection.
            */

            if (conn != null)   {
               // The candidate set holds map keys, so the entry is recovered by looking its
               // connection up here.
               retConn = (ConnectionEntry)m_connections.get(conn);
               m_logger.debug("ACQUIRED_ENTRY");
            }
        }

        return retConn;
    }


   /**
    * Removes the client reference from a connection entry
    * that is registered in this pool.
    */

    public synchronized void releaseConnection(Object clientRef, ConnectionEntry conn) throws IllegalArgumentException   {

        // Only drops the client reference. The entry stays pooled and counts as idle for reuse or
        // eviction once it has no clients and no transaction.
        final String METHOD = "releaseConnection";
        m_logger.debug("ENTER", CLASS, METHOD);

        if (conn == null)   {
            throw new IllegalArgumentException("Null connection");
        }

        Object mConn = conn.getConnection();

        if (mConn == null)     {
           throw new IllegalStateException("BasicConnectionEntry.releaseConnection: null managed connection!");
        }

        // Entries are found by their connection key, so an entry never added through
        // addConnectionEntry, or already removed, is rejected.
        if (!m_connections.containsKey(mConn))   {
           throw new IllegalStateException("BasicConnectionEntry.releaseConnection: connection not registered in pool!");
        }

        conn.removeClient(clientRef);
    }

    /**
     * Because the map is keyed by connection, adding a second entry for the same connection
     * replaces the first.
     */
    public synchronized void addConnectionEntry(ConnectionEntry conn)   {

        final String METHOD = "addConnection";
        m_logger.debug("ENTER", CLASS, METHOD);

        if (conn == null)   {
            throw new IllegalArgumentException("Null connection");
        }

        Object mConn = conn.getConnection();

        if (mConn == null)   {
            throw new IllegalStateException("ConnectionEntry is invalid - null connection object : " +
                                             conn);
        }

        m_connections.put(mConn, conn);
    }

    /**
     * Refuses entries that still have clients. It only unregisters the entry and leaves destroying
     * it to the caller.
     */
    public synchronized void removeConnectionEntry(ConnectionEntry conn)    {

        final String METHOD = "removeConnection";
        m_logger.debug("ENTER", CLASS, METHOD);

        if (conn == null)   {
            throw new IllegalArgumentException("Null connection");
        }

        if (conn.hasClients())   {
          throw new IllegalStateException("Attempt to remove connection being used by : " +
                                           conn.getClients());
        }

        Object mConn = conn.getConnection();
        if (mConn == null)   {
            throw new IllegalStateException("ConnectionEntry is invalid - null managed connection : " +
                                            conn);
        }

        m_connections.remove(mConn);
    }


   /*
    * Removes every reference to the client from all entries in the pool.
    */

    public synchronized void removeClient(Object client)   {

        // Clears the client from every entry, whatever its transaction or user.
        Iterator conns = m_connections.values().iterator();

        while (conns.hasNext())  {

            ConnectionEntry entry = (ConnectionEntry)conns.next();

            if (entry == null)   {
                continue;
            }

            while (entry.removeClient(client));
        }
    }

    public int getSizeLimit()   {

        final String METHOD = "getSizeLimit";
        m_logger.debug("ENTER", CLASS, METHOD);

        return m_maxConns;
    }

    /**
     * The new limit is only consulted when the next entry is created, so lowering it does not
     * evict existing entries.
     */
    public void setSizeLimit(int limit)   {

        final String METHOD = "setSizeLimit";
        m_logger.debug("ENTER", CLASS, METHOD);

        m_logger.debug("SETTING_SIZE_LIMIT", String.valueOf(limit));
        m_maxConns = limit;
    }

    public synchronized void destroy()   {

        final String METHOD = "destroy";
        m_logger.debug("ENTER", CLASS, METHOD);

        // Destroys entries whether or not they have clients or transactions.
        Iterator values = m_connections.values().iterator();
        ConnectionEntry conn = null;

        while (values.hasNext())   {
            conn = (ConnectionEntry)values.next();
            if (conn != null)   {
                conn.destroy();
            }
        }

        m_connections.clear();
        // With the map set to null, any later method that touches the pool's entries throws
        // NullPointerException, so the pool cannot be reused after this call.
        m_connections = null;
    }

    /**
     * Destroys every entry, including ones in use or enlisted, but keeps an empty map so the pool
     * can keep serving requests.
     */
    public synchronized void flush()   {

        final String METHOD = "flush";
        m_logger.debug("ENTER", CLASS, METHOD);

        Iterator values = m_connections.values().iterator();
        ConnectionEntry conn = null;

        while (values.hasNext())   {
            conn = (ConnectionEntry)values.next();
            if (conn != null)   {
                conn.destroy();
            }
        }
        m_connections.clear();
    }

    public String toString()    {
       return super.toString();
    }

    public String getName()   {
       // Relies on a resource definition having been set.
       return m_resourceDef.getResourceTypeName();
    }

    /**
     * This pool does not handle connection error notifications, so every such call throws.
     */
    public void connectionError(Object handle, ConnectionEntry entry)   {
        throw new UnsupportedOperationException();
    }

    /**
     * Connection close notifications are likewise not handled, so every such call throws.
     */
    public void connectionClosed(Object    handle, ConnectionEntry entry)   {
        throw new UnsupportedOperationException();
    }

    /**
     * Local-transaction start is logged and then rejected by throwing.
     */
    public void transactionStarted(Object handle, ConnectionEntry conn)   {

        final String METHOD = "transactionStarted";
        m_logger.debug("ENTER", CLASS, METHOD);

        m_logger.debug("LOCAL_TX_STARTED", conn);
        throw new UnsupportedOperationException();
    }

    /**
     * Local-transaction completion is logged and then rejected by throwing.
     */
    public void transactionCompleted(Object handle, ConnectionEntry conn)   {

        final String METHOD = "transactionCompeleted";
        m_logger.debug("ENTER", CLASS, METHOD);

        m_logger.debug("LOCAL_TX_COMPLETED", conn);
        throw new UnsupportedOperationException();
    }

    /**
     * A null user matches only entries with a null user, as in getTransactionEntry. The second
     * pass runs only when the first finds no entry already used by this client.
     */
    protected Set createCandidateSet(Object client, PoolUser user)   {

        // Returns underlying connection objects usable as map keys. Example: if entry A
        // (unenlisted, user u) already has this client and entry B is idle for u, only A is
        // returned. If no entry has this client, B is returned along with every other idle entry
        // for u.
        final String METHOD = "createCandidateSet";
        m_logger.debug("ENTER", CLASS, METHOD);

        Set connSet = new HashSet();
        PoolUser connUser;
        Iterator conns = m_connections.values().iterator();
        ConnectionEntry conn;

       /*
        * First fill up set with unclaimed connections that have this
        * client as a user.  These should be flagged as the 'default' connections.
        */

        while (conns.hasNext())  {

            conn = (ConnectionEntry)conns.next();


            // Skip connections enlisted in a transaction.

            if (conn.getTransaction() != null)   {
                continue;
            }

            // First pass: the entry may also have other clients. It only needs to include this one
            // and match the user.
            if (conn.hasClient(client))   {
                connUser = conn.getUser();
                if ((user == null) ? (connUser == null) : user.equals(connUser))   {
                    connSet.add(conn.getConnection());
                 }
             }
         }

       /*
        * Find a connection that is not used by any client
        */

        if (connSet.isEmpty())   {

            // Second pass, reached only when the first found nothing, restarts the iteration over
            // all entries.
            conns = m_connections.values().iterator();

            while (conns.hasNext())   {

                conn = (ConnectionEntry)conns.next();

                // Skip connections in use or still enlisted in a transaction.
                if (conn.hasClients() || (conn.getTransaction() != null))   {
                    continue;
                }

               /*
                * Add if the user is a match.
                */

                connUser = conn.getUser();
                // The same user rule as the first pass applies, so an idle entry for another user
                // is never handed out.
                if ((user == null) ? (connUser == null) : user.equals(connUser))   {
                    connSet.add(conn.getConnection());
                }

            }

        } else   {
            return connSet;
        }
        return connSet;
    }

    /**
     * Builds a proxy that implements the definition's client interfaces, using the handle's class
     * loader. The proxy routes calls to a HandleProxy holding the real handle, the entry and the
     * transaction manager. Any failure is printed and null is returned, which getConnection treats
     * as an error.
     */
    protected Object getConnectionProxy(Object connHandle, ConnectionEntry entry)   {

       Object proxyHandle = null;

       try   {
          Class[] handleInterfaces = m_resourceDef.getClientConnectionInterfaces();
          proxyHandle = Proxy.newProxyInstance(connHandle.getClass().getClassLoader(),
                                               handleInterfaces,
                                               new HandleProxy(connHandle, entry, m_transactionManager));
       }catch (Exception e)   {
          e.printStackTrace();
       }
       return proxyHandle;
    }

}
