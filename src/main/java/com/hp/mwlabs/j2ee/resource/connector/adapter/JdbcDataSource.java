/*
 * Both getConnection variants go through allocate, which asks the connection manager for a handle
 * when one was given, and otherwise creates a managed connection straight from the factory and
 * returns that connection's handle. Any ResourceException on either path becomes an SQLException.
 * The reference, log writer and login timeout are only stored and returned; nothing in this class
 * reads the log writer or the timeout.
 */
package com.hp.mwlabs.j2ee.resource.connector.adapter;

import com.hp.mw.j2ee.resource.connector.framework.JCXConnectionRequestInfo;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.sql.DataSource;

/**
 * The connection factory of the JDBC resource adapter: a DataSource whose connections the
 * connection manager allocates, that is, pooled handles. Without a connection manager each
 * connection is a handle on a new managed connection of its own.
 */
public class JdbcDataSource implements DataSource, Serializable, Referenceable
{
    private JdbcManagedConnectionFactory m_factory;
    private ConnectionManager m_connectionManager;
    private Reference m_reference;
    private PrintWriter m_logWriter = null;
    private int m_loginTimeout = 0;

    public JdbcDataSource(JdbcManagedConnectionFactory factory, ConnectionManager connectionManager) {
        m_factory = factory;
        m_connectionManager = connectionManager;
    }

    public Connection getConnection() throws SQLException {
        return allocate(null);
    }

    public Connection getConnection(String user, String password) throws SQLException {
        // A null password is replaced by an empty string before the request info is built; the
        // user name is passed on as given.
        return allocate(new JCXConnectionRequestInfo(user, password == null ? "" : password));
    }

    private Connection allocate(ConnectionRequestInfo info) throws SQLException {
        try {
            if (m_connectionManager != null)
                return (Connection) m_connectionManager.allocateConnection(m_factory, info);
            // No Subject is passed, so credentials come only from the request info; for
            // getConnection() both arguments are null.
            ManagedConnection mc = m_factory.createManagedConnection(null, info);
            return (Connection) mc.getConnection(null, info);
        } catch (ResourceException re) {
            // The linked exception, typically the driver's SQLException, becomes the cause, so
            // callers reach the original error through getCause.
            Throwable cause = re.getLinkedException() != null ? re.getLinkedException() : re;
            throw new SQLException(message(re), cause);
        }
    }

    private static String message(ResourceException re) {
        // With a linked exception the message names both: message "open failed" with a linked
        // exception whose toString is X gives "open failed: X".
        return re.getLinkedException() != null ? re.getMessage() + ": " + re.getLinkedException() : re.getMessage();
    }

    public void setReference(Reference reference) {
        m_reference = reference;
    }

    public Reference getReference() {
        return m_reference;
    }

    public PrintWriter getLogWriter() throws SQLException {
        return m_logWriter;
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        m_logWriter = out;
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        m_loginTimeout = seconds;
    }

    public int getLoginTimeout() throws SQLException {
        return m_loginTimeout;
    }

    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object's own interfaces can be unwrapped; there is no wrapped driver object to
        // fall back on.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
