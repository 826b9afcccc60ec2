/*
 * PreparedStatementProxy calls connectionStateChange before each execute, executeQuery and
 * executeUpdate, and turns any exception it throws into an SQLException.
 */
package com.hp.mwlabs.j2ee.resource.connector.adapter;

import javax.resource.ResourceException;

/**
 * Dispatches connection state changes to the registered ConnectionStateListeners.
 */
public interface ConnectionStateDispatcher
{
    public void addConnectionStateListener(ConnectionStateListener cs);
    public void removeConnectionStateListener(ConnectionStateListener cs);
    public void connectionStateChange() throws ResourceException;
}
