package com.hp.mw.resource.pool;

/**
 * Read-only figures for one pooled connection: client proxy count and transaction enlistment.
 */
public interface ConnectionEntryStatus
{
  /**
   * Returns the number of client proxies using this connection
   */
  public int getClientCount();

  /**
   * Return true if connection is currently enlisted on a transaction
   */
  public boolean isInTransaction();
}
