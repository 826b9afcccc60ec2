package com.hp.mwlabs.j2ee.resource.connector.pool2;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.JMXPortal;
import com.hp.mw.resource.pool2.ConnectionPool;
import com.hp.mw.resource.pool2.ConnectionPoolException;
import com.hp.mw.resource.pool2.PoolManager;
import com.hp.mw.resource.pool2.PoolManagerConfig;
import com.hp.mw.resource.pool2.PoolUser;
import com.hp.mw.resource.pool2.ResourceDef;
import com.hp.mwlabs.j2ee.resource.connector.ConnectorLog;
import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfig;
import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfigException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.TransactionManager;

/**
 * Pool manager that keeps one connection pool per registered
 * ManagedConnectionFactory. When a resource is added, a resource
 * definition and a connection pool are created for it.
 */

public class BasicPoolManager implements PoolManager
{
    // Class strings for use in debugging
    public static String CLASS = BasicPoolManager.class.getName();
    /**
     * Only the entry and exit markers are logged; there are no per-step messages.
     */
    private static String ENTER = "ENTER";
    private static String EXIT = "EXIT";

    private Logger m_logger = ConnectorLog.getLogger(CLASS);

    // Map - [resource def, connection pool]
    private HashMap m_connectionPools = new HashMap();
    // Map - [managed connection factory, resource def]
    private HashMap m_resourceDefs = new HashMap();
    /**
     * Only reported by getDescription. Nothing in this class changes it.
     */
    private boolean m_dynamicPools = true;

    /**
     * Max size for pools whose connector config gives a max of zero or less. setConfig replaces
     * it.
     */
    private int m_defaultPoolSize = 50;
  
    private TransactionManager m_transactionManager = null;

    private JMXPortal m_jmxPortal = null;

    /**
    * Constructor
    * @param TransactionManager
    * @param JMXPortal
    */
    public BasicPoolManager(TransactionManager transactionManager, JMXPortal jmxPortal)
    {
        String METHOD = "<init>";
        m_logger.debug(ENTER, CLASS, METHOD);
        m_transactionManager = transactionManager;
        
        m_jmxPortal = jmxPortal;

    }

    /**
    * Returns the number of pools.
    */
    public int getPoolCount() 
    { 
        return m_connectionPools.size();
    }


    /**
    * Returns an Iterator over the pools.
    */
    public Iterator getPools()
    {
        return m_connectionPools.values().iterator();
    }

    /**
    * This method returns the pool for the given managed connection factory.
    */
    public ConnectionPool getPool(ManagedConnectionFactory mcf)
    {
        // The lookup runs factory to resource def, then resource def to pool. A missing link
        // throws IllegalStateException instead of returning null. A null factory reports "no
        // resource def".
        ConnectorResourceDef resDef = getResourceDef(mcf);

        if(resDef != null)
        {
            ConnectionPool selectedGroup = findConnectionPool(resDef);
            if(selectedGroup != null)
            {
                return selectedGroup;
            }
            else
            {
                throw new IllegalStateException("Error: no connection pool registered for "
                    + "type: " + mcf);
            }
        }
        else
        {
            throw new IllegalStateException("Error: no resource def registered for " 
                + "type: " + mcf);
        }
    }


    /**
    * This method will configure the pool manager given a pool manager 
    * configuration object, i.e. PoolManagerConfig
    *
    * @param PoolManagerConfig.
    */
    public void setConfig(PoolManagerConfig config) throws ResourceException
    {
        String METHOD = "setConfig";
        m_logger.debug(ENTER, CLASS, METHOD);

        // A null config is rejected before the default size is touched.
        if(config == null)
        {
            throw new ConnectorConfigException("Null config object!");
        }

        // The value is taken without a range check. addPoolForResource uses it unchanged whenever
        // a connector's own max is zero or less.
        m_defaultPoolSize = config.getDefaultMaxPoolSize();
    }


    /**
    * This is the method used to get a connection.
    * <P>
    * The pool registered for the given factory is looked up and asked for a
    * connection for the calling user. If no resource definition or no pool
    * is registered for the factory, an IllegalStateException is thrown.
    *
    * @param Object the calling code who will use this connection
    * @param ManagedConnectionFactory
    * @param ConnectionRequestInfo
    * @param Subject representing the calling user
    */
    public Object getConnection(Object client, ManagedConnectionFactory type, ConnectionRequestInfo privateInfo, Subject userInfo) 
        throws ResourceException
    {
        String METHOD = "getConnection";
        m_logger.debug(ENTER, CLASS, METHOD);

        Object handle =  null;

        m_logger.debug("FACTORY", type);

        // The two lookups take the lock separately. A pool removed between them surfaces as "no
        // connection pool registered".
        ConnectorResourceDef resDef = getResourceDef(type);

        if(resDef != null)
        {
            ConnectionPool selectedGroup = findConnectionPool(resDef);
            if (selectedGroup != null)
            {
                // Each call wraps the Subject and request info in a new PoolUser. Either may be
                // null.
                handle = selectedGroup.getConnection(client, resDef, new PoolUser(userInfo, privateInfo));

                return handle;
            }
            else
            {
                throw new IllegalStateException("Error: no connection pool registered for "
                    + "type: " + type);
            }
        }
        else
        {
            throw new IllegalStateException("Error: no resource def registered for " 
                + "type: " + type);
        }
    }


    /**
     * Adds a pool to the pool manager. This method will add the pool if
     * no pool exists before. If there is a pool for this type of connection
     * already, an error will be logged and an IllegalStateException thrown.
     * <p>
     * The registered pool is kept internally by the pool manager and is used
     * on subsequent getConnection() calls.
     *
     * @param ManagedConnectionFactory the resource type of the pool 
     * @param ConnectorConfig the connector configuration
     */
    public synchronized void addPoolForResource(ManagedConnectionFactory factory, ConnectorConfig config)
        throws ResourceException
    {
        String METHOD = "addPoolForResource";
        m_logger.debug(ENTER, CLASS, METHOD, factory, config);

        if (factory == null) 
        {
            m_logger.error("NULL_MCF");
            throw new IllegalArgumentException("Null MCF!");
        }

        // Factories are HashMap keys, so duplicates are judged by the factory's equals and
        // hashCode, not by identity.
        if (m_resourceDefs.containsKey(factory))
        {
            m_logger.error("pool already exists for resource: " + factory);
            throw new IllegalStateException("pool already exists for resource: " + factory);
        }

        // If building the resource def throws, nothing has been registered yet.
        ConnectorResourceDef resDef = createResourceDef(factory, config);

        // The def is registered before its pool is created, and leaves again when no pool can be
        // added for it. getConnection needs both the def and the pool to be present.
        m_resourceDefs.put(factory, resDef);
        m_logger.info("REGISTERING_NEW_POOL", resDef);
        // This overload is not synchronized itself. Here it runs under this method's lock.
        boolean added = false;
        try
        {
            addPoolForResource(resDef, config);
            added = true;
        }
        finally
        {
            if (!added)
            {
                m_resourceDefs.remove(factory);
            }
        }
    }


    /**
    * Creates a ConnectorResourceDef based on information in the passed Connector
    * configuration from the repository.
    *
    * @param ManagedConnectionFactory - used to create the abstract definition
    * @param ConnectorConfig - connector configuration, assumed non-null.
    * @return a non-null ConnectorResourceDef instance, or an exception thrown.
    */
    private ConnectorResourceDef createResourceDef(ManagedConnectionFactory resource, ConnectorConfig config) throws ResourceException
    {
        ConnectorResourceDef ret = null;
        Class rdHandleClass = null;
        // config and its deployment descriptor must be non-null. A null here gives a
        // NullPointerException.
        String txSupport = config.getConnectorDD().getTransactionSupport();

        try
        {
            // The interface the repository loaded through the adapter's class loader; else by name.
            // Any failure to load the class, including a null name, becomes a
            // ConnectorConfigException.
            rdHandleClass = config.getHandleInterface() != null ? config.getHandleInterface()
                : Class.forName(config.getConnectorDD().getConnectionInterface());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new ConnectorConfigException(e.toString());
        }

        // The default ConnectorResourceDef is used unless an override is found in the configuration.
        String defType = config.getResourceDefClassName();
        // An override class must extend ConnectorResourceDef. It needs a public constructor taking
        // (ManagedConnectionFactory, String, Class, TransactionManager) in that order.
        if(defType != null)
        {
            try
            {
                Class rdClass = Class.forName(defType);
                Constructor rdCons = rdClass.getConstructor(ManagedConnectionFactory.class, String.class,
                    Class.class, TransactionManager.class);
                // A ClassCastException here means the configured class is not a
                // ConnectorResourceDef.
                ret = (ConnectorResourceDef)rdCons.newInstance(resource, txSupport, rdHandleClass, m_transactionManager);
            }
            catch ( ClassNotFoundException cnfe )
            {
                // processConfigException always throws, so none of these handlers falls through to
                // the default def.
                processConfigException("Resource definition class: '" + defType + 
                    "' in configuration '" + config.getConfigName() + "' not found.", cnfe);
            }
            catch ( ClassCastException cnfe )
            {
                processConfigException("Resource definition class: '" + defType + 
                    "' in configuration '" + config.getConfigName() + "' not subtype of ConnectorResourceDef.", cnfe);
            }
            catch (Exception e)
            {
                processConfigException("Error instantiating resource definition: '" + defType + 
                    "' in configuration '" + config.getConfigName() + "'.", e);
            }
        }

        // ret is null here only when no override class is configured.
        if(ret == null)
        {
            ret = new ConnectorResourceDef(resource, txSupport, rdHandleClass, m_transactionManager);
        }

        return ret;
    }

    /**
     * Removes the pool associated with the resource from the pool manager.
     *
     * @param ManagedConnectionFactory the resource type of the pool to be removed 
     */
    public synchronized void removePoolForResource(ManagedConnectionFactory factory)
    {
        String METHOD = "removePoolForResource";
        m_logger.debug(ENTER, CLASS, METHOD);


        // The factory is unregistered first. Its def is gone even when no pool is found for it.
        ResourceDef resDef = (ResourceDef)m_resourceDefs.remove(factory);

        if (resDef != null)
        {
            ConnectionPool pool = findConnectionPool(resDef);

            if (pool != null)
            {
                m_logger.debug("UNREGISTERING_POOL", pool);
                // The pool leaves the map before it is stopped. A pool whose stop fails is still
                // unregistered.
                m_connectionPools.remove(resDef);
                // its beans go too, so that the name can be registered again
                m_jmxPortal.removeManagedObject(pool.getPoolName(), "pool-info");
                if (pool instanceof BasicConnectionPool)
                {
                    m_jmxPortal.removeManagedObject(pool.getPoolName(), "pool-advanced-info");
                }

                // Stop the pool so that it releases the connections it holds.
                try
                {
                    pool.stop(); 
                    // pool is cleared only after stop succeeds, so the catch can still call
                    // getPoolName.
                    pool = null;
                }
                catch ( ConnectionPoolException cpe )
                {
                    m_logger.error("ERROR_STOPPING_POOL", pool.getPoolName());
                    m_logger.log(LogConstants.LOG_LEVEL_CRITICAL, cpe);
                }
            }
            else
            {
                 m_logger.error("POOL_NOT_FOUND", factory);
            }
        }
        else
        {
                m_logger.error("POOL_NOT_FOUND", factory);
        }
    }


    /**
     * Given the resource, this searches for the corresponding
     * resource definition.
     *
     * @param Object the requesting resource type 
     * @return the resource definition, or null if there isn't one.
     */
    public synchronized ConnectorResourceDef getResourceDef(Object resourceType)
    {
        String METHOD = "findResourceDefinition";
        m_logger.debug(ENTER, CLASS, METHOD);

        ConnectorResourceDef resDef = null;

        if( resourceType != null )
        {
            // The lookup uses the caller object's equals and hashCode against the registered
            // factories.
            resDef = (ConnectorResourceDef)m_resourceDefs.get(resourceType);
        }

        return resDef;
    }


    /**
     * Retrieves the ConnectionPool associated with the supplied resource
     * definition.
     *
     * @param ResourceDef associated with a pool.
     * @return the ConnectionPool associated with the ResourceDef, or null if there isn't one.
     */
    protected synchronized ConnectionPool findConnectionPool(ResourceDef resDef)
    {
        String METHOD = "findConnectionPool";
        m_logger.debug(ENTER, CLASS, METHOD, resDef);

        ConnectionPool group = null;

        if (resDef != null)
        {
            // Keyed by the ResourceDef instance made in createResourceDef and stored in
            // m_resourceDefs.
            group = (ConnectionPool)m_connectionPools.get(resDef);
        }

        return group;
    }

    /**
     * Creates, configures, starts and registers a connection pool for the
     * supplied resource definition.
     * <p>
     * @param ResourceDef associated with a pool.
     * @param ConnectorConfig the connector configuration
     */
    protected ConnectionPool addPoolForResource(ResourceDef resDef, ConnectorConfig config)
        throws ResourceException
    {
        String METHOD = "addPoolForResource";
        m_logger.debug(ENTER, CLASS, METHOD, resDef, config);

        // config must be non-null; only resDef is checked.
        if (resDef == null)
        {
            throw new IllegalArgumentException("Null Resource Def!"); 
        }

        ConnectionPool pool = null;

        String poolClassName = config.getPoolClassName();
        int maxPoolSize = config.getMaxPoolSize();
        // Sizing rules: max <= 0 takes the default, min < 0 becomes 0, and min is capped at max.
        // Example with default 50: max 0 and min 80 give max 50 and min 50. Max 10 and min -1 give
        // max 10 and min 0.
        if(maxPoolSize <= 0)
        {
            maxPoolSize = m_defaultPoolSize;
        }
        int minPoolSize = config.getMinPoolSize();
        if(minPoolSize < 0)
        {
            minPoolSize = 0;
        }
        else
        {
            if(minPoolSize > maxPoolSize)
            {
                minPoolSize = maxPoolSize;
            }
        }

        // With no class name, or a class that fails to load or cast, the default
        // BasicConnectionPool is used. A failure is logged, not thrown.
        if (poolClassName != null && poolClassName.length() > 0)
        {
            try
            {
                Class poolClass = Class.forName(poolClassName);
                pool = (ConnectionPool)poolClass.newInstance();
            }
            catch (Exception e)
            {
                m_logger.error("INVALID_POOL_CLASS", poolClassName, config.getConfigName());
                m_logger.log(LogConstants.LOG_LEVEL_CRITICAL, e);
            }
        }

        if (pool == null)
        {
            pool = new BasicConnectionPool();
        }

        // All settings are applied before start().
        pool.setResourceDef(resDef);
        pool.setPoolName("pool." + config.getConfigName());
        pool.setMaxAcquireTime(config.getMaxAcquireTime());
        pool.setTransactionManager(m_transactionManager);
        pool.setMaximumPoolSize(maxPoolSize);
        pool.setMinimumPoolSize(minPoolSize);
        pool.start();

        // The pool is registered only after start() succeeds. A start failure leaves no entry in
        // m_connectionPools.
        m_connectionPools.put(resDef, pool);

        // The JMX name matches the pool name set above.
        m_jmxPortal.addManagedObject("pool." + config.getConfigName(), "pool-info", pool);
        
        if (pool instanceof BasicConnectionPool)
        {
        	// The extra bean is added only for the built-in pool type.
        	m_jmxPortal.addManagedObject("pool." + config.getConfigName(), "pool-advanced-info", ((BasicConnectionPool)pool).getPool());
        }
   
        m_logger.info("NEW_POOL_REGISTERED", resDef, pool);

        return (pool);
    }


    /**
    * Stops all connection pools under our control and removes the
    * stopped ones from the pool manager.
    */
    public synchronized void stop()
    {
        if (m_connectionPools != null)
        {
            // The iterator runs over the values view, so iter.remove deletes the map entry. Pools
            // whose stop fails stay registered. m_resourceDefs is not cleared, so later
            // getConnection calls for stopped pools throw "no connection pool registered".
            Iterator iter = getPools();
            while(iter.hasNext())
            {
                ConnectionPool p = (ConnectionPool)iter.next();
                if (p != null)
                {
                    try
                    {
                        p.stop(); 
                        // p is cleared only after a successful stop, so the catch can still use
                        // it.
                        p = null;
                        iter.remove(); // no need to call m_connectionPools.remove(p.getResourceDef());
                    }
                    catch ( ConnectionPoolException cpe )
                    {
                        m_logger.error("ERROR_STOPPING_POOL", p.getPoolName());
                        m_logger.log(LogConstants.LOG_LEVEL_CRITICAL, cpe);
                    }
                }
            }
        }
    }


    /**
    * Generate and return the description of the pool.
    *
    * @return a string descriptor.
    */
    public String toString()
    {
        return getDescription();
    }

    /**
    * Generate and return the description of the resource.
    *
    * @return a string descriptor.
    */
    public String getDescription()
    {
        String METHOD = "getDescription";
        m_logger.debug(ENTER, CLASS, METHOD);

        StringBuffer retBuf = null;

        retBuf = new StringBuffer();
        retBuf.append("PoolManager(").append(getClass().getName()).append(") dynamic=").append(m_dynamicPools);

        return retBuf.toString();
    }


    /**
    * This method processes configuration error and logs them to
    * the common log implementation that has been set up for this
    * class.
    * @param String the message generated to describe the message append method.
    * @param Exception to expand in the log stream.
    * @exception ConnectorConfigException will be thrown based on the supplied arguments.
    */
    protected void processConfigException(String message, Exception t) 
        throws ConnectorConfigException
    {
        // if no message, only log exception. otherwise update the message
        // in the exception indicating the caught exception info.

        m_logger.error(message);
        m_logger.log(LogConstants.LOG_LEVEL_ERROR, t);

        // A null message becomes the exception text. Otherwise the text is appended, e.g. "... not
        // found. (java.lang.ClassNotFoundException: x)".
        if (message == null)
        {
            message = t.toString();
        }
        else
        {
            message = message + " (" + t.toString() + ")";
        }

        // The original exception stays reachable through getLinkedException.
        ConnectorConfigException cce = new ConnectorConfigException(message);
        cce.setLinkedException(t);
        // This method never returns normally.
        throw cce;
    }

}
