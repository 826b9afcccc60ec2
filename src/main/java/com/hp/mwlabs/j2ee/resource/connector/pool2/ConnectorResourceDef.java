package com.hp.mwlabs.j2ee.resource.connector.pool2;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.pool2.ConnectionEntry;
import com.hp.mw.resource.pool2.ConnectionPool;
import com.hp.mw.resource.pool2.ConnectionSelector;
import com.hp.mw.resource.pool2.PoolUser;
import com.hp.mw.resource.pool2.ResourceDef;
import com.hp.mwlabs.j2ee.resource.connector.ConnectorLog;
import com.hp.mwlabs.j2ee.resource.connector.adapter.ConnectionStateDispatcher;

import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Managed connection adapter layer.
 * 
 * TODO: Survey use of java.util.logging logger objects.
 * TODO: Rethink "CLASS" log parameter convention.
 */
public class ConnectorResourceDef implements ResourceDef, ConnectionSelector {
    /**
     * CLASS is the fully qualified name of this class, used as the logger name and as the class
     * argument to every debug call.
     */
    public static final String CLASS = ConnectorResourceDef.class.getName();
    private Logger m_logger = ConnectorLog.getLogger(CLASS);
    private ManagedConnectionFactory m_factory;
    private ConnectionSelector m_selector;
    private String m_factoryTypeName;
    private Class m_handleInterface;
    private String m_txSupport;
    private TransactionManager m_transactionManager = null;

    /**
     * Select an appropriate connection entry from the specified set of available (compatible?)
     * connection entries.
     * In practice this really just calls through to MCF.matchManagedConnections(), as the
     * adapter's idea of what's compatible is completely opaque to the pool manager.
     */
    public Object selectConnection(Set entrySet, PoolUser user) {
        final String METHOD = "selectConnection";
        m_logger.debug("ENTER", CLASS, METHOD, entrySet, user);
        Object retConn = null;
        try {
            // The adapter decides compatibility. A null result means no entry in entrySet matched
            // this user's subject and connection request info.
            retConn = m_factory.matchManagedConnections(entrySet, user.m_subject, user.m_cri);
        } catch (ResourceException re) {
            /* Problem determining saved object to reuse for this connection request.
            /  We return null (i.e. no matching object), and hope that
            /  a new connection entry will solve the problem.
            /  TODO: Validate this approach...
            */
            re.printStackTrace();   // debug
        }
        // Null covers both no match and a failed match, so the caller sees both the same way.
        return retConn;
    }

    /**
     * Construct a ConnectorResourceDef for the specified ManagedConnectionFactory.  This object will
     * "own" connection entries created by its factory.
     */
    public ConnectorResourceDef(ManagedConnectionFactory factory, String txSupport,
                                Class handleInterface, TransactionManager transactionManager)
                                    throws ResourceException {
        final String METHOD = "<init>";
        m_logger.debug("ENTER", CLASS, METHOD);
        // Both checks run before any field is set. A null interface gives
        // IllegalArgumentException, and a class that is not an interface gives a ResourceException
        // subtype.
        if (handleInterface == null) {
            throw new IllegalArgumentException("Null client connection interface");
        }
        if (!handleInterface.isInterface()) {
            // TODO: replace with plain old common exception-
            throw new ApplicationServerInternalException(
                    "Invalid client connection interface: " + handleInterface);
        }
        m_factory = factory;
        // factory must be non-null; its class name becomes the resource-type name returned by
        // getResourceTypeName.
        m_factoryTypeName = factory.getClass().getName();
        m_handleInterface = handleInterface;
        m_txSupport = txSupport;
        m_transactionManager = transactionManager;
    }

    /**
     * Return the ResourceDef's resource-type name.
     * In this case, simply the class name of the ManagedConnectionFactory that's been assigned to
     * this ResourceDef.
     */
    public String getResourceTypeName() {
        return m_factoryTypeName;
    }

    /**
     * Create a new ManagedConnection, using the specified ConnectionPool and PoolUser.
     */
    public ConnectionEntry createConnectionEntry(ConnectionPool pool, PoolUser user)
                                    throws ResourceException {
        final String METHOD = "createConnectionEntry";
        m_logger.debug("ENTER", CLASS, METHOD);
        try {
            ManagedConnection connection = m_factory.createManagedConnection(
                    user.m_subject, user.m_cri);
            // The cast accepts only a BasicConnectionPool; any other pool type throws
            // ClassCastException, which the catch below turns into a ResourceException.
            BasicConnectionEntry retEntry = new BasicConnectionEntry(
                    connection, this, (BasicConnectionPool)pool, user, m_transactionManager);
            // The entry is registered as event listener before it is returned. State events are
            // added only when the connection implements ConnectionStateDispatcher.
            connection.addConnectionEventListener(retEntry);
            if (connection instanceof ConnectionStateDispatcher) {
                ((ConnectionStateDispatcher)connection).addConnectionStateListener(retEntry);
                m_logger.debug("REGISTERED_CONNECTION_STATE_LISTENER", retEntry);
            }
            return retEntry;
        } catch (Exception e) {
            /* Either misconfigured resources or a misbehaving adapter or MCF can
            /  end up here.
            /  Either way, we'll log and re-throw ResourceException.
            */
            e.printStackTrace();    // debug
            m_logger.log(LogConstants.LOG_LEVEL_ERROR, "NEW_CONN_ERR", e);
            // Every failure, checked or unchecked, leaves as ApplicationServerInternalException
            // with the original exception linked.
            ResourceException re = new ApplicationServerInternalException(
                    "Error creating new connection entry: " + e);
            re.setLinkedException(e);
            throw re;
        }
    }

    /**
     * Return all the Java connection handle interfaces that may be returned for this resource.
     */
    public Class[] getClientConnectionInterfaces() {
        final String METHOD = "getClientConnectionInterfaces";
        m_logger.debug("ENTER", CLASS, METHOD);
        // Exactly one interface is exposed: the one validated in the constructor.
        Class[] ret = {m_handleInterface};
        return ret;
    }

    /**
     * Return a connection "handle" for the specified connection entry.
     */
    public Object getConnectionHandle(ConnectionEntry entry)
                                        throws ResourceException {
        final String METHOD = "getConnectionHandle";
        m_logger.debug("ENTER", CLASS, METHOD);
        ManagedConnection conn = (ManagedConnection)entry.getConnection();
        PoolUser entryUser = entry.getUser();
        // The handle is requested with the user the entry was created for, not with the current
        // caller.
        return conn.getConnection(entryUser.m_subject, entryUser.m_cri);
    }

    /**
     * Return an XA "handle" for the specified connection entry.
     * In practice, this call is delegated to the corresponding managed connection object, or,
     * if that can't supply one, to a LocalTxXaWrapper around its local transaction.
     */
    public XAResource getXAResource(ConnectionEntry entry) throws ResourceException {
        final String METHOD = "getXAResource";
        m_logger.debug("ENTER", CLASS, METHOD);
        XAResource res = null;
        // A null txSupport is treated the same as "NoTransaction".
        if (m_txSupport == null || m_txSupport.equals("NoTransaction")) {
            throw new NotSupportedException("Transactions not supported by resource adapter: txSupport = " + m_txSupport);
        }
        ManagedConnection conn = (ManagedConnection)entry.getConnection();
        // An adapter with LocalTransaction support, or a managed connection that cannot supply an
        // XAResource, has its local transaction wrapped instead. A failure to get the local
        // transaction propagates from the wrapper's constructor.
        if (m_txSupport.equals("LocalTransaction")) {
            return new LocalTxXaWrapper(conn);
        }
        try {
            res = conn.getXAResource();
        } catch (ResourceException rnse) {
           m_logger.debug("UNABLE_TO_GET_XARESOURCE", rnse);
           res = new LocalTxXaWrapper(conn);
        }
        return res;
    }

    /**
     * Two ConnectorResourceDef objects are considered "equal" iff the MCF, handle interface,
     * selection strategy and transaction support fields are equal.
     * @return true/false
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ConnectorResourceDef)) {
            return false;
        }
        else {
            ConnectorResourceDef resDef = (ConnectorResourceDef)obj;
            // Each field is compared null-safely, and two nulls count as equal. Keep these four
            // fields in step with hashCode.
            return ((m_factory != null) ?
                                m_factory.equals(resDef.m_factory) :
                                resDef.m_factory == null) &&
                   ((m_handleInterface != null) ?
                                m_handleInterface.equals(resDef.m_handleInterface) :
                                resDef.m_handleInterface == null) &&
                   ((m_selector != null) ?
                                m_selector.equals(resDef.m_selector) :
                                resDef.m_selector == null) &&
                   ((m_txSupport != null) ?
                                m_txSupport.equals(resDef.m_txSupport) :
                                resDef.m_txSupport == null);
        }
    }

    /**
     * Return a hash code computed from the MCF, handle interface, selection strategy and
     * transaction support fields.
     */
    public int hashCode() {
        // 17/37 combination over the same four fields as equals, with a null field adding 0. With
        // all four null the result is 17 * 37^4 = 31,860,737.
        int result = 17;
        result = 37 * result + ((m_factory != null) ? m_factory.hashCode() : 0);
        result = 37 * result + ((m_handleInterface != null) ? m_handleInterface.hashCode() : 0);
        result = 37 * result + ((m_selector != null) ? m_selector.hashCode() : 0);
        result = 37 * result + ((m_txSupport != null) ? m_txSupport.hashCode() : 0);
        return result;
    }
}
