/*
 * Three lists hold the shared state: the live handles, the pool's event listeners and the state
 * listeners. Every access to a list locks on that list itself, and dispatch runs over a copy taken
 * under the lock, so listeners run without the lock held. Handles reach the physical connection
 * through their current owner, reassigned by associateConnection, and fail once marked closed. A
 * handle closed by the application fires CONNECTION_CLOSED; handles closed by cleanup or destroy
 * are only marked and fire nothing. cleanup prepares the connection for reuse by the pool, while
 * destroy is final and may be called repeatedly.
 */
package com.hp.mwlabs.j2ee.resource.connector.adapter;

import java.io.PrintWriter;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * One physical JDBC connection of the JDBC resource adapter, taken from the vendor's
 * XAConnection. It hands out connection handles whose statements are the statement proxies, so
 * every execute first dispatches a state change to the pool, which enlists the connection in the
 * caller's transaction. Closing a handle fires CONNECTION_CLOSED; an SQL error after which the
 * physical connection is no longer valid fires CONNECTION_ERROR_OCCURRED. The XAResource is the
 * vendor's; the local transaction works on the physical connection and fires no events, the pool
 * drives it.
 */
public class JdbcManagedConnection implements ManagedConnection, ConnectionStateDispatcher
{
    public static final String CLASS = JdbcManagedConnection.class.getName();

    /**
     * Consulted when handle requests are checked against credentials, and returned by
     * getManagedConnectionFactory.
     */
    private JdbcManagedConnectionFactory m_factory;
    /**
     * The user the physical connection was opened for; each handle request must match it when a
     * credential is found.
     */
    private String m_userName;
    private XAConnection m_xaConnection;
    /**
     * The connection that handles, local transactions and cleanup work on; destroy closes it
     * before the XAConnection.
     */
    private Connection m_connection;
    /**
     * When false, getXAResource throws NotSupportedException.
     */
    private boolean m_xaSupported;
    /**
     * When false, getLocalTransaction throws NotSupportedException.
     */
    private boolean m_localTransactionSupported;
    private List m_eventListeners = new ArrayList();
    private List m_stateListeners = new ArrayList();
    /**
     * Live handles, so cleanup and destroy can mark each of them closed.
     */
    private List m_handles = new ArrayList();
    private PrintWriter m_logWriter = null;
    /**
     * Set once by destroy; afterwards getConnection refuses and destroy returns at once.
     */
    private boolean m_destroyed = false;

    public JdbcManagedConnection(JdbcManagedConnectionFactory factory,
                                 String userName,
                                 XAConnection xaConnection,
                                 Connection connection,
                                 boolean xaSupported,
                                 boolean localTransactionSupported)
    {
        m_factory = factory;
        m_userName = userName;
        m_xaConnection = xaConnection;
        m_connection = connection;
        m_xaSupported = xaSupported;
        m_localTransactionSupported = localTransactionSupported;
    }

    public Connection getJdbcConnection() {
        // Returns the physical connection itself, not a handle; calls on it skip the closed check
        // and the statement proxies.
        return m_connection;
    }

    public ManagedConnectionFactory getManagedConnectionFactory() {
        return m_factory;
    }

    public String getUserName() {
        return m_userName;
    }

    /**
     * A new handle, for the user this connection was opened for only.
     */
    public Object getConnection(Subject subject, ConnectionRequestInfo info)
        throws ResourceException
    {
        if (m_destroyed)
            throw new javax.resource.spi.IllegalStateException("Connection destroyed: " + this);
        // The user check applies only when a credential is found and its name differs; with no
        // credential any request gets a handle.
        PasswordCredential pc = Util.getPasswordCredential(m_factory, subject, info);
        if (pc != null && !Util.isEqual(pc.getUserName(), m_userName))
            throw new javax.resource.spi.SecurityException("Invalid user for handle request: "
                + pc.getUserName() + " - expected: " + m_userName);
        // Registered before it is returned, so a cleanup that follows marks it closed too.
        ConnectionHandle handle = new ConnectionHandle(this);
        synchronized (m_handles) {
            m_handles.add(handle);
        }
        return handle;
    }

    public void associateConnection(Object connection)
        throws ResourceException
    {
        if (!(connection instanceof ConnectionHandle))
            throw new IllegalArgumentException("Connection type is invalid: " + connection);
        ConnectionHandle handle = (ConnectionHandle) connection;
        // Each list is locked on its own, never both at once, so two managed connections trading
        // handles cannot block on each other. The handle's closed flag carries over: a closed
        // handle stays closed after the move.
        synchronized (handle.m_managedConnection.m_handles) {
            handle.m_managedConnection.m_handles.remove(handle);
        }
        handle.m_managedConnection = this;
        synchronized (m_handles) {
            m_handles.add(handle);
        }
    }

    /**
     * Invalidates the open handles and rolls back what the last user left uncommitted.
     */
    public void cleanup()
        throws ResourceException
    {
        // Handles go first, so after reuse no earlier handle can reach the connection. The
        // rollback runs only when auto-commit is off, and auto-commit is switched back on so the
        // next user starts in auto-commit mode; a failure comes out as a ResourceException after
        // the handles are already closed.
        closeHandles();
        try {
            if (!m_connection.getAutoCommit()) {
                m_connection.rollback();
                m_connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw resourceException(e);
        }
    }

    public void destroy()
        throws ResourceException
    {
        if (m_destroyed)
            return;
        // Set before anything is closed, so even if a close throws, a second call returns at once
        // and getConnection refuses.
        m_destroyed = true;
        closeHandles();
        try {
            m_connection.close();
            m_xaConnection.close();
        } catch (SQLException e) {
            throw resourceException(e);
        }
    }

    public XAResource getXAResource()
        throws ResourceException
    {
        if (!m_xaSupported)
            throw new NotSupportedException("XAResource not supported");
        try {
            // Fetched from the vendor's XAConnection on each call rather than kept here.
            return m_xaConnection.getXAResource();
        } catch (SQLException e) {
            throw resourceException(e);
        }
    }

    public LocalTransaction getLocalTransaction()
        throws ResourceException
    {
        if (!m_localTransactionSupported)
            throw new NotSupportedException("Local transactions not supported");
        // A new object on each call, but all of them drive the same physical connection, so two of
        // them share one transaction state.
        return new JdbcLocalTransaction();
    }

    public ManagedConnectionMetaData getMetaData()
        throws ResourceException
    {
        try {
            // Product values are read once here and fixed in the returned object; a failure to
            // read them becomes a ResourceException.
            final DatabaseMetaData md = m_connection.getMetaData();
            final String product = md.getDatabaseProductName();
            final String version = md.getDatabaseProductVersion();
            final int maxConnections = md.getMaxConnections();
            return new ManagedConnectionMetaData() {
                public String getEISProductName() { return product; }
                public String getEISProductVersion() { return version; }
                public int getMaxConnections() { return maxConnections; }
                public String getUserName() { return m_userName; }
            };
        } catch (SQLException e) {
            throw resourceException(e);
        }
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        synchronized (m_eventListeners) {
            m_eventListeners.add(listener);
        }
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        synchronized (m_eventListeners) {
            m_eventListeners.remove(listener);
        }
    }

    public void setLogWriter(PrintWriter out) {
        m_logWriter = out;
    }

    public PrintWriter getLogWriter() {
        return m_logWriter;
    }

    public void addConnectionStateListener(ConnectionStateListener cs) {
        synchronized (m_stateListeners) {
            m_stateListeners.add(cs);
        }
    }

    public void removeConnectionStateListener(ConnectionStateListener cs) {
        synchronized (m_stateListeners) {
            m_stateListeners.remove(cs);
        }
    }

    public void connectionStateChange()
        throws ResourceException
    {
        Iterator iter;
        synchronized (m_stateListeners) {
            // Running over a copy lets a listener add or remove listeners during dispatch. A
            // ResourceException from one listener stops the remaining ones and reaches the caller.
            iter = new ArrayList(m_stateListeners).iterator();
        }
        while (iter.hasNext()) {
            ((ConnectionStateListener) iter.next()).updateConnectionState();
        }
    }

    public String toString() {
        return "JdbcManagedConnection[" + m_userName + ", " + m_connection + "]";
    }

    /**
     * Handles are marked without firing CONNECTION_CLOSED, because the pool, not the application,
     * started this close.
     */
    private void closeHandles() {
        List handles;
        synchronized (m_handles) {
            handles = new ArrayList(m_handles);
            m_handles.clear();
        }
        for (Iterator i = handles.iterator(); i.hasNext(); ) {
            ((ConnectionHandle) i.next()).m_closed = true;
        }
    }

    void handleClosed(ConnectionHandle handle) {
        synchronized (m_handles) {
            m_handles.remove(handle);
        }
        // The handle is unregistered before the event goes out, and the event carries it so the
        // pool can tell which handle was closed.
        fireEvent(ConnectionEvent.CONNECTION_CLOSED, handle, null);
    }

    /**
     * An SQL error is fatal when the physical connection is no longer valid afterwards.
     */
    SQLException checkError(ConnectionHandle handle, SQLException e) {
        // isValid waits at most 5 seconds, and an SQLException from it counts as invalid. The
        // error is always returned for the caller to throw; only an invalid connection fires an
        // event. For example, a syntax error on a live connection fires nothing, while a dropped
        // connection makes isValid false and fires CONNECTION_ERROR_OCCURRED.
        boolean valid = false;
        try {
            valid = m_connection.isValid(5);
        } catch (SQLException se) {
            // not valid
        }
        if (!valid)
            fireEvent(ConnectionEvent.CONNECTION_ERROR_OCCURRED, handle, e);
        return e;
    }

    private void fireEvent(int id, Object handle, Exception e) {
        // Only events for an error carry the exception.
        ConnectionEvent event = e == null ? new ConnectionEvent(this, id) : new ConnectionEvent(this, id, e);
        event.setConnectionHandle(handle);
        Iterator iter;
        synchronized (m_eventListeners) {
            iter = new ArrayList(m_eventListeners).iterator();
        }
        while (iter.hasNext()) {
            ConnectionEventListener l = (ConnectionEventListener) iter.next();
            // Only CONNECTION_CLOSED and CONNECTION_ERROR_OCCURRED are fired here, so every id
            // other than CLOSED goes to connectionErrorOccurred.
            if (id == ConnectionEvent.CONNECTION_CLOSED)
                l.connectionClosed(event);
            else
                l.connectionErrorOccurred(event);
        }
    }

    private static ResourceException resourceException(SQLException e) {
        // The SQLState becomes the error code and the SQLException is linked, which is what
        // JdbcDataSource unwraps into the cause of its own SQLException.
        ResourceException re = new ResourceException(e.toString(), e.getSQLState());
        re.setLinkedException(e);
        return re;
    }

    /**
     * The local transaction of the physical connection: auto-commit off from begin to commit or
     * rollback.
     */
    private class JdbcLocalTransaction implements LocalTransaction {
        public void begin() throws ResourceException {
            try {
                // If commit below throws before auto-commit is switched back on, auto-commit stays
                // off, and the next cleanup rolls back because it finds auto-commit off.
                m_connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw resourceException(e);
            }
        }

        public void commit() throws ResourceException {
            try {
                m_connection.commit();
                m_connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw resourceException(e);
            }
        }

        public void rollback() throws ResourceException {
            try {
                m_connection.rollback();
                m_connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw resourceException(e);
            }
        }
    }

    /**
     * The application's view of the connection. Statements are proxies dispatching to the managed
     * connection; close gives the connection back to the pool.
     */
    static class ConnectionHandle implements Connection {
        /**
         * Reassigned by associateConnection, so physical, error and close always go to the
         * handle's current owner.
         */
        private JdbcManagedConnection m_managedConnection;
        /**
         * Set by close or by the owner's closeHandles, and never reset.
         */
        private boolean m_closed = false;

        ConnectionHandle(JdbcManagedConnection mc) {
            m_managedConnection = mc;
        }

        private Connection physical() throws SQLException {
            if (m_closed)
                throw new SQLException("Connection handle is closed", "08003");
            return m_managedConnection.m_connection;
        }

        private SQLException error(SQLException e) {
            // Every failure routed here gets the validity check of the current owner, which may
            // fire CONNECTION_ERROR_OCCURRED to the pool.
            return m_managedConnection.checkError(this, e);
        }

        public void close() throws SQLException {
            // A second close does nothing, so the pool gets one CONNECTION_CLOSED per handle.
            if (!m_closed) {
                m_closed = true;
                m_managedConnection.handleClosed(this);
            }
        }

        public boolean isClosed() throws SQLException {
            return m_closed;
        }

        public Statement createStatement() throws SQLException {
            try {
                // The SQLException from physical() on a closed handle is caught here too, so it
                // also passes through checkError. The proxy gets both the handle and its managed
                // connection.
                return new StatementProxy(this, m_managedConnection, physical().createStatement());
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
            try {
                return new StatementProxy(this, m_managedConnection, physical().createStatement(resultSetType, resultSetConcurrency));
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
            try {
                return new StatementProxy(this, m_managedConnection, physical().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public PreparedStatement prepareStatement(String sql) throws SQLException {
            try {
                return new PreparedStatementProxy(this, m_managedConnection, physical().prepareStatement(sql));
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
            try {
                return new PreparedStatementProxy(this, m_managedConnection, physical().prepareStatement(sql, autoGeneratedKeys));
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
            try {
                return new PreparedStatementProxy(this, m_managedConnection, physical().prepareStatement(sql, columnIndexes));
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
            try {
                return new PreparedStatementProxy(this, m_managedConnection, physical().prepareStatement(sql, columnNames));
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
            try {
                return new PreparedStatementProxy(this, m_managedConnection, physical().prepareStatement(sql, resultSetType, resultSetConcurrency));
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
            try {
                return new PreparedStatementProxy(this, m_managedConnection, physical().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public CallableStatement prepareCall(String sql) throws SQLException {
            try {
                return new CallableStatementProxy(this, m_managedConnection, physical().prepareCall(sql));
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
            try {
                return new CallableStatementProxy(this, m_managedConnection, physical().prepareCall(sql, resultSetType, resultSetConcurrency));
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
            try {
                return new CallableStatementProxy(this, m_managedConnection, physical().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public void commit() throws SQLException {
            try {
                // Goes through error so a failed commit can mark the connection broken; failures
                // in the plain delegations below do not reach checkError.
                physical().commit();
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public void rollback() throws SQLException {
            try {
                physical().rollback();
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public void setAutoCommit(boolean autoCommit) throws SQLException {
            try {
                physical().setAutoCommit(autoCommit);
            } catch (SQLException e) {
                throw error(e);
            }
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            // The handle itself matches first; otherwise the request goes to the driver's
            // connection, so a closed handle throws 08003 unless it matches itself.
            return iface.isInstance(this) ? iface.cast(this) : physical().unwrap(iface);
        }

        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return iface.isInstance(this) || physical().isWrapperFor(iface);
        }

        public void setClientInfo(Properties properties) throws SQLClientInfoException {
            // Reaches m_connection directly, because physical() throws SQLException, which this
            // signature does not declare; the closed check is therefore not applied here.
            m_managedConnection.m_connection.setClientInfo(properties);
        }

        public void setClientInfo(String name, String value) throws SQLClientInfoException {
            m_managedConnection.m_connection.setClientInfo(name, value);
        }

        // the rest is plain delegation

        public String nativeSQL(String sql) throws SQLException { return physical().nativeSQL(sql); }
        public boolean getAutoCommit() throws SQLException { return physical().getAutoCommit(); }
        public DatabaseMetaData getMetaData() throws SQLException { return physical().getMetaData(); }
        public void setReadOnly(boolean readOnly) throws SQLException { physical().setReadOnly(readOnly); }
        public boolean isReadOnly() throws SQLException { return physical().isReadOnly(); }
        public void setCatalog(String catalog) throws SQLException { physical().setCatalog(catalog); }
        public String getCatalog() throws SQLException { return physical().getCatalog(); }
        public void setTransactionIsolation(int level) throws SQLException { physical().setTransactionIsolation(level); }
        public int getTransactionIsolation() throws SQLException { return physical().getTransactionIsolation(); }
        public SQLWarning getWarnings() throws SQLException { return physical().getWarnings(); }
        public void clearWarnings() throws SQLException { physical().clearWarnings(); }
        public Map<String, Class<?>> getTypeMap() throws SQLException { return physical().getTypeMap(); }
        public void setTypeMap(Map<String, Class<?>> map) throws SQLException { physical().setTypeMap(map); }
        public void setHoldability(int holdability) throws SQLException { physical().setHoldability(holdability); }
        public int getHoldability() throws SQLException { return physical().getHoldability(); }
        public Savepoint setSavepoint() throws SQLException { return physical().setSavepoint(); }
        public Savepoint setSavepoint(String name) throws SQLException { return physical().setSavepoint(name); }
        public void rollback(Savepoint savepoint) throws SQLException { physical().rollback(savepoint); }
        public void releaseSavepoint(Savepoint savepoint) throws SQLException { physical().releaseSavepoint(savepoint); }
        public Clob createClob() throws SQLException { return physical().createClob(); }
        public Blob createBlob() throws SQLException { return physical().createBlob(); }
        public NClob createNClob() throws SQLException { return physical().createNClob(); }
        public SQLXML createSQLXML() throws SQLException { return physical().createSQLXML(); }
        /**
         * A closed handle reports false without throwing, because the short-circuit keeps
         * physical() from being called.
         */
        public boolean isValid(int timeout) throws SQLException { return !m_closed && physical().isValid(timeout); }
        public String getClientInfo(String name) throws SQLException { return physical().getClientInfo(name); }
        public Properties getClientInfo() throws SQLException { return physical().getClientInfo(); }
        public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return physical().createArrayOf(typeName, elements); }
        public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return physical().createStruct(typeName, attributes); }
        public void setSchema(String schema) throws SQLException { physical().setSchema(schema); }
        public String getSchema() throws SQLException { return physical().getSchema(); }
        /**
         * Ends the handle the same way close does, so CONNECTION_CLOSED fires at most once.
         */
        public void abort(Executor executor) throws SQLException { close(); }
        public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { physical().setNetworkTimeout(executor, milliseconds); }
        public int getNetworkTimeout() throws SQLException { return physical().getNetworkTimeout(); }
    }
}
