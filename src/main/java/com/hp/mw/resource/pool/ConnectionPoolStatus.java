package com.hp.mw.resource.pool;

/**
 * Read-only figures for one named pool: total and assigned connections.
 */
public interface ConnectionPoolStatus
{
  public String getPoolName();

  /**
   * Returns the number of connections in this pool
   */
  public int getConnectionCount();

  /**
   * Returns the number of connections currently assigned to proxies (i.e., being used)
   */
  public int getAssignedConnectionCount();
}
