/*
 * Mutable holder for pool settings: the pool class name, the resource definition class name, the
 * maximum acquire time and the minimum and maximum pool sizes. The no-argument constructor leaves
 * the names null and the numbers zero. The full constructor and the setters store values exactly
 * as given, with no checks on ranges or on how the sizes relate. ServiceDefaults extends this
 * class without adding state.
 */
package com.hp.mwlabs.j2ee.resource.connector.repository;

public class PoolConfig {
    private String m_poolClassName;
    private String m_resourceDefClassName;
    private int m_maxAcquireTime;
    private int m_minPoolSize;
    private int m_maxPoolSize;
    
    public PoolConfig () { }
    
    /**
     * Arguments are stored in the order the fields are declared.
     */
    public PoolConfig (
      String poolClassName,                
      String resourceDefClassName,                
      int maxAcquireTime,                
      int minPoolSize,                
      int maxPoolSize                
    ) { 
        m_poolClassName = poolClassName;
        m_resourceDefClassName = resourceDefClassName;
        m_maxAcquireTime = maxAcquireTime;
        m_minPoolSize = minPoolSize;
        m_maxPoolSize = maxPoolSize;
    }
    
    public String getPoolClassName () { return m_poolClassName; }
    public void setPoolClassName (String poolClassName) {
      m_poolClassName = poolClassName;
    }

    public String getResourceDefClassName() {return m_resourceDefClassName;}
    public void setResourceDefClassName(String resourceDefClassName){
        m_resourceDefClassName = resourceDefClassName;
    }
    
    public int getMaxAcquireTime () { return m_maxAcquireTime; }
    public void setMaxAcquireTime (int maxAcquireTime) {
      m_maxAcquireTime = maxAcquireTime;
    }

    public int getMinPoolSize() {return m_minPoolSize;}
    public void setMinPoolSize(int minPoolSize) {m_minPoolSize = minPoolSize;}

    public int getMaxPoolSize() {return m_maxPoolSize;}
    public void setMaxPoolSize(int maxPoolSize) {m_maxPoolSize = maxPoolSize;}
}
