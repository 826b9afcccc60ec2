/*
 * A PoolConfig subtype that adds no state. The five-argument constructor passes its arguments to
 * super in the same order, so the getters return them unchanged.
 */
package com.hp.mwlabs.j2ee.resource.connector.repository;

public class ServiceDefaults extends PoolConfig {
    
    public ServiceDefaults () {  
    }
    
    public ServiceDefaults (
      String poolClassName,                
      String resourceDefClassName,                
      int maxAcquireTime,                
      int minPoolSize,                
      int maxPoolSize                
    ) {
        super(
          poolClassName,                
          resourceDefClassName,
          maxAcquireTime,                
          minPoolSize,                
          maxPoolSize
        );
    }
}
