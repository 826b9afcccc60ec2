package com.hp.mw.resource.pool;

import javax.resource.ResourceException;
import javax.transaction.Transaction;

/**
 * A pool of ConnectionEntry objects. Calls take a userKey for the client and a PoolUser, whose
 * equals decides whether an existing connection may be handed out or a new one created.
 */
public interface ConnectionPool
{
  /**
   * Returns the ResourceDef this pool holds
   *
   */
  public ResourceDef getResourceDef(Object key);

  /**
   * Returns the connection entry for the MCF
   *
   */
  public ConnectionEntry getConnectionEntry(Object userKey, PoolUser user, Transaction xact) throws ResourceException;

  /**
   * Returns the connection
   *
   */
  public Object getConnection(Object userKey, ResourceDef resDef, PoolUser user) throws ResourceException;

  /**
   * Releases the connection
   *
   */
  public void releaseConnection(Object userKey, ConnectionEntry conn);

  /**
   * add connection entry
   */
  public void addConnectionEntry(ConnectionEntry conn);

  /**
   * remove connection entry
   */
  public void removeConnectionEntry(ConnectionEntry conn);

  //
  // Remove a client
  //
  public void removeClient(Object userKey);

  //
  // Public destroy
  //
  public void destroy();

  //
  // Flush the pool
  //
  public void flush();

  //
  // Set the size limit
  //
  public void setSizeLimit( int limit );
}
