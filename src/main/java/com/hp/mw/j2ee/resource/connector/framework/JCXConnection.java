package com.hp.mw.j2ee.resource.connector.framework;

import javax.resource.ResourceException;

/**
 * The JCXConnection class implements the public connection interface to
 * the client API.  Each JCXConnection instance is a handle to
 * a physical connection. JCXConnections are always created by
 * JCXManagedConnection objects and returned by the connection
 * factory.
 * <p>
 * This class is "passive" in that it requires management from a JCXManagedConnection
 * instance. Therefore, at certain points, it "notifies" the JCXManagedConnection
 * that some event, like an error occurrence, has taken place.
 */
public class JCXConnection extends JCXCommon implements ClientConnection {
    public static final String CLASS = JCXConnection.class.getName();

    /**
     * Null marks the handle as invalid. close, the transaction calls, simulateUsage,
     * simulateError and simulateConnectionParamChange then throw the connector
     * IllegalStateException.
     */
    private JCXManagedConnection m_managedConnection;  // reference to the ManagedConnection
    private boolean m_autoCommit = false;              // auto-commit state
    private boolean m_inTransaction = false;           // are we in a transaction?
    private boolean m_error = false;                   // simulation of error for error event
    private boolean m_dead = false;                    // protect user after close

    /**
     * Construct a new connection object initially from its managing
     * ManagedConnection
     * @param mc object that manages the connection
     */
    public JCXConnection(JCXManagedConnection mc) {
        final String METHOD = "<init>";
        // Runs before the log writer is copied from mc, so this entry is never written.
        enter(CLASS, METHOD);

        if (mc == null) {
            throw new IllegalArgumentException("null managed connection!");
        }
        m_managedConnection = mc;
        // sharing of log tools comes from JCXCommon methods
        setLogWriter(m_managedConnection.getLogWriter());
        setLogLevel(m_managedConnection.getLogLevel());
        log(LOG_LEVEL_DEBUG, "new handle for connection " + m_managedConnection);

        exit(CLASS, METHOD);
    }

    /**
     * Called by the client or container to disconnect from the managed connection.
     *
     * @exception ResourceException failed to close the connection and perform cleanup
     */
    public void close() throws ResourceException {
        final String METHOD = "close";
        enter(CLASS, METHOD);

        if (m_managedConnection == null) {
            throw new javax.resource.spi.IllegalStateException("Connection handle is invalid.");
        }

        m_managedConnection.releaseHandle(this);
        exit(CLASS, METHOD);
    }

    /**
     * Start a transaction.
     *
     * @exception ResourceException could not start a transaction
     */
    public void startTransaction() throws ResourceException {
        final String METHOD = "startTransaction";
        enter(CLASS, METHOD);

        if (m_managedConnection == null) {
            throw new javax.resource.spi.IllegalStateException("Connection handle is invalid.");
        }
        m_managedConnection.startTransaction(this);
        exit(CLASS, METHOD);
    }

    /**
     * Rollback a transaction.
     *
     * @exception ResourceException could not rollback the transaction
     */
    public void rollbackTransaction() throws ResourceException {
        final String METHOD = "rollbackTransaction";
        enter(CLASS, METHOD);

        if (m_managedConnection == null) {
            throw new javax.resource.spi.IllegalStateException("Connection handle is invalid.");
        }
        m_managedConnection.rollbackTransaction(this);
        exit(CLASS, METHOD);
    }

    /**
     * Commit a transaction.
     *
     * @exception ResourceException could not commit the transaction
     */
    public void commitTransaction() throws ResourceException {
        final String METHOD = "commitTransaction";
        enter(CLASS, METHOD);

        if (m_managedConnection == null) {
            throw new javax.resource.spi.IllegalStateException("Connection handle is invalid.");
        }
        m_managedConnection.commitTransaction(this);
        exit(CLASS, METHOD);
    }

    /**
     * Simulation of a runtime error within the resource manager.
     * @exception ResourceException invalidate the connection and propagate the error up
     */
    public void simulateError() throws ResourceException {
        final String METHOD = "simulateError";
        enter(CLASS, METHOD);

        if (m_managedConnection == null) {
            throw new javax.resource.spi.IllegalStateException("Connection handle is invalid.");
        }
        // The managed connection is notified first; if it throws, m_error stays false.
        m_managedConnection.error(this);
        m_error = true;         // for test simulation of sick connection
        exit(CLASS, METHOD);
    }

    /**
     * A faked usage of the connection.
     * @exception ResourceException Did not use the connection
     */
    public void simulateUsage() throws ResourceException {
        final String METHOD = "simulateUsage";
        enter(CLASS, METHOD);

        if (m_managedConnection == null) {
            throw new javax.resource.spi.IllegalStateException("Connection handle is invalid.");
        }
        m_managedConnection.usage(this);
        exit(CLASS, METHOD);
    }

    /**
     * This is a simulation of a change in connection parameters (i.e. as in a resource user ID).
     */
    public void simulateConnectionParamChange() throws ResourceException {
        final String METHOD = "simulateSharingInvalidation";
        enter(CLASS, METHOD);

        if (m_managedConnection == null) {
            throw new javax.resource.spi.IllegalStateException("Connection handle is invalid.");
        }
        m_managedConnection.changeConnectionParam(this);
        
        exit(CLASS, METHOD);
    }
    
    /**
     * Get the ManagedConnection of a JCXConnection
     */
    public JCXManagedConnection getManagedConnection() {
        return m_managedConnection;
    }

    /**
     * Set the JCXManagedConnection
     * @param mc The JCXManagedConnection of a JCXConnection
     */
    public void setManagedConnection(JCXManagedConnection mc) {
        // Re-associates this handle with another managed connection. Passing null has the same
        // effect as invalidate().
        m_managedConnection = mc;
    }
        
    /**
     * Invalidate the connection
     */
    void invalidate() {
        final String METHOD = "invalidate";
        enter(CLASS, METHOD);
                
        // From here on, close, the transaction calls, simulateUsage and simulateError throw
        // IllegalStateException instead of reaching a managed connection.
        m_managedConnection = null;
        
        exit(CLASS, METHOD);
    }
}
