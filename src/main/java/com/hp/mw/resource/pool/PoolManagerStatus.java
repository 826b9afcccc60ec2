/*
 * Reports how many pools exist and each pool's name and status by index.
 */
package com.hp.mw.resource.pool;

public interface PoolManagerStatus
{
  public int getPoolCount();

  public String getPoolName(int i);

  public ConnectionPoolStatus getPoolStatus(int i);
}
