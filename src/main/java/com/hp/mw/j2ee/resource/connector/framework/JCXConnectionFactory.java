package com.hp.mw.j2ee.resource.connector.framework;

import java.io.Serializable;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * The JCXConnectionFactory is returned by client methods to get
 * a connection from the resource adapter.
 * <p>
 * @see javax.resource.Referenceable
 * @see java.io.Serializable
 */
public class JCXConnectionFactory extends JCXCommon implements  Serializable, Referenceable, ClientConnectionFactory {
    public static final String CLASS = JCXConnectionFactory.class.getName();

    private ManagedConnectionFactory m_connectionFactory; // the ManagedConnectionFactory that created this object
    private Reference m_reference;                        // the Reference that contains this object's information
    private ConnectionManager m_connectionManager;        // the ConnectionManager for this instance
    private int m_timeout = -1;                           // the expected timeout for container managed connection allocation


    /**
     * Constructs a connection factory bound to a managed connection factory and a connection manager.
     */
    public JCXConnectionFactory(ManagedConnectionFactory mcf, ConnectionManager cm) {
        final String METHOD = "<init>";
        enter(CLASS, METHOD);
        // The entry above is normally not written, because a new instance starts with no writer
        // and level 0.
        if (mcf == null) {
            throw new IllegalArgumentException("ManagedConnectionFactory reference cannot be null.");
        } else if (cm == null) {
            throw new IllegalArgumentException("ConnectionManager reference cannot be null.");
        }
        m_connectionFactory = mcf;
        m_connectionManager = cm;
        exit(CLASS, METHOD);
    }

    /**
     * @return the connection handle
     * @exception ResourceException call back to the application caused an exception
     */
    public ClientConnection getConnection() throws ResourceException {
        final String METHOD = "";
        ClientConnection conn = null;
        enter(CLASS, METHOD);

        // No request info is passed, so no user or password goes from here to the managed
        // connection factory. The handle may be the connection manager's proxy of the client
        // interface.
        conn = (ClientConnection)m_connectionManager.allocateConnection(m_connectionFactory, null);

        exit(CLASS, METHOD);
        return conn;
    }

    /**
     * Get a connection from the outgoing connection pool. Convenience for the client API.
     * @param user user name for authentification
     * @param pass password authentification string
     * @return the connection
     */
    public ClientConnection getConnection(String user, String pass) throws ResourceException {
        final String METHOD = "";
        enter(CLASS, METHOD);

        // A null pass throws NullPointerException while the request info is built, before any
        // allocation is attempted.
        ClientConnection connection = (ClientConnection) m_connectionManager.allocateConnection(m_connectionFactory, 
            new JCXConnectionRequestInfo(user, pass)); 

        exit(CLASS, METHOD);
        
        return connection;
    }

    /**
     * Stores a Reference which is used to store this object
     *
     */
    public void setReference(Reference ref) {
        final String METHOD = "";
        enter(CLASS, METHOD);
        m_reference = ref;
        exit(CLASS, METHOD);
    }

    /**
     * Get the reference of this object
     * @exception javax.naming.NamingException Cannot get the reference
     * @return the Reference which refers to this object
     */
    public Reference getReference() throws NamingException {
        final String METHOD = "getReference";
        enter(CLASS, METHOD);
        exit(CLASS, METHOD);
        // Null until setReference has been called.
        return m_reference;
    }

}
