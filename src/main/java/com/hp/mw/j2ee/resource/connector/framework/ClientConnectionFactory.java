package com.hp.mw.j2ee.resource.connector.framework;

import javax.resource.ResourceException;

/**
 * Both methods return a connection handle rather than the physical connection; the connection
 * manager decides which physical connection stands behind it.
 */
public interface ClientConnectionFactory {

    /**
     * Get a connection from the outgoing connection pool. Convenience for the client API.
     *
     * @return the connection
     */
    public ClientConnection getConnection() throws ResourceException;

    /**
     * Get a connection from the outgoing connection pool for the given user.
     * Convenience for the client API.
     *
     * @return the connection
     */
    public ClientConnection getConnection(String user, String pass) throws ResourceException;
}
