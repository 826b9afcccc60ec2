package com.hp.mw.j2ee.resource.connector.framework;

import javax.resource.ResourceException;

/**
 * The ClientConnection interface is the public connection interface of
 * the client API.  Each ClientConnection instance is a handle to
 * a physical connection.
 * <p>
 * Implementations are "passive" in that they require management from a ManagedConnection
 * instance. Therefore, at certain points, they "notify" the ManagedConnection
 * that some event, like an error occurrence, has taken place.
 */
public interface ClientConnection {
    /**
     * Each operation acts through the handle's managing connection, so any of them can fail with
     * ResourceException once that connection no longer accepts this handle.
     */
    void simulateUsage() throws ResourceException;
    void simulateError() throws ResourceException;
    void close() throws ResourceException;
    void startTransaction() throws ResourceException;
    void commitTransaction() throws ResourceException;
    void rollbackTransaction() throws ResourceException;
}
