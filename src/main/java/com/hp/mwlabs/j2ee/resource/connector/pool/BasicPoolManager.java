/*
 * Maps each ManagedConnectionFactory to a resource definition, maps each definition to a
 * connection pool, and hands out connection handles from the matching pool. A factory must first
 * be registered through addPoolForResource(factory, config). That call builds the definition (a
 * configured class or the default ConnectorResourceDef) and stores it. It then creates the pool (a
 * configured class or BasicConnectionPool) and registers the pool with the JMX portal.
 * getConnectionHandle and getPool repeat the same two lookups and throw IllegalStateException when
 * either one is missing, while removePoolForResource clears both maps and destroys the pool.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.JMXPortal;
import com.hp.mw.resource.pool.ConnectionPool;
import com.hp.mw.resource.pool.PoolManager;
import com.hp.mw.resource.pool.PoolManagerConfig;
import com.hp.mw.resource.pool.PoolPartitionStrategy;
import com.hp.mw.resource.pool.PoolUser;
import com.hp.mw.resource.pool.ResourceDef;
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

public class BasicPoolManager implements PoolManager {

    public static String CLASS = BasicPoolManager.class.getName();
	private static String ENTER = "ENTER";
	private static String EXIT = "EXIT";

	private Logger m_logger;
	private HashMap m_connectionPools; // keyed by ResourceDef

	private HashMap m_resourceDefs; // keyed by ManagedConnectionFactory

	/**
	 * Only reported by getDescription; nothing here changes it from true.
	 */
	private boolean m_dynamicPools;
	/**
	 * Fallback maximum for any resource whose config gives a size of zero or less; setConfig
	 * replaces it.
	 */
	private int m_defaultPoolSize;
	private PoolPartitionStrategy m_partitionStrategy;
	private TransactionManager m_transactionManager;
	private JMXPortal m_jmxPortal;

	/**
	 * The transaction manager is passed to every resource definition and pool this manager
	 * creates, and the portal receives each new pool.
	 */
	public BasicPoolManager(TransactionManager transactionManager,
			JMXPortal jmxPortal) {
		m_logger = LogChannelFactory.getChannel().getLogger();
		m_connectionPools = new HashMap();
		m_resourceDefs = new HashMap();
		m_dynamicPools = true;
		m_defaultPoolSize = Constants.DEFAULT_MAX_POOL_VALUE;
		m_partitionStrategy = Constants.DEFAULT_PARTITON_STRATEGY;
		m_transactionManager = null;
		m_jmxPortal = null;
		String METHOD = "<init>";
		m_logger.debug("ENTER", CLASS, METHOD);
		m_transactionManager = transactionManager;
		m_jmxPortal = jmxPortal;
	}

	public int getPoolCount() {
		return m_connectionPools.size();
	}

	/**
	 * The iterator runs over the live map values, so flush walks it while holding this object's
	 * lock to keep add and remove calls out.
	 */
	public Iterator getPools() {
		return m_connectionPools.values().iterator();
	}

	/**
	 * Same two-step lookup as getConnectionHandle, but returns the pool itself instead of asking
	 * it for a connection.
	 */
	public ConnectionPool getPool(ManagedConnectionFactory mcf) {
		ConnectorResourceDef resDef = getResourceDef(mcf);
		if (resDef != null) {
			ConnectionPool selectedGroup = findConnectionPool(resDef);
			if (selectedGroup != null)
				return selectedGroup;
			else
				throw new IllegalStateException(
						"Error: no connection pool registered for type: "
								+ mcf);
		} else {
			throw new IllegalStateException(
					"Error: no resource def registered for type: " + mcf);
		}
	}

	/**
	 * Only the default maximum is copied from the config; the partition strategy is logged but
	 * keeps its existing value.
	 */
	public void setConfig(PoolManagerConfig config) throws ResourceException {
		String METHOD = "setConfig";
		m_logger.debug("ENTER", CLASS, METHOD);
		if (config == null)
			throw new ConnectorConfigException("Null config object!");
		// Pools that already exist keep their size, because addPoolForResource reads this value
		// only when it creates a pool.
		m_defaultPoolSize = config.getDefaultMaxPoolSize();
		m_logger.info("POOL_PROPS", String.valueOf(m_defaultPoolSize),
				m_partitionStrategy);
	}

	/**
	 * The subject and request info are wrapped in a PoolUser, and the chosen pool decides which
	 * connection to hand back to the client.
	 */
	public Object getConnectionHandle(Object client, ManagedConnectionFactory type,
			ConnectionRequestInfo privateInfo, Subject userInfo)
			throws ResourceException {
		String METHOD = "getConnectionHandle";
		m_logger.debug("ENTER", CLASS, METHOD);
		m_logger.debug("FACTORY", type);
		ConnectorResourceDef resDef = getResourceDef(type);
		if (resDef != null) {
			ConnectionPool selectedGroup = findConnectionPool(resDef);
			if (selectedGroup != null) {
				return selectedGroup.getConnection(client, resDef, 
						new PoolUser(userInfo, privateInfo));
			}
			throw new IllegalStateException(
					"Error: no connection pool registered for type: " + type);
		} else {
			throw new IllegalStateException(
					"Error: no resource def registered for type: " + type);
		}
	}

	/**
	 * A factory that is already registered is rejected with IllegalStateException and leaves both
	 * maps unchanged. The definition is stored before the pool is built, so if pool creation
	 * throws, the factory keeps a definition without a pool and later lookups report that no pool
	 * is registered.
	 */
	public synchronized void addPoolForResource(ManagedConnectionFactory factory,
			ConnectorConfig config) throws ResourceException {
		String METHOD = "addPoolForResource";
		m_logger.debug("ENTER", CLASS, METHOD);
		if (factory == null) {
			m_logger.error("NULL_MCF");
			throw new IllegalArgumentException("Null MCF!");
		}
		if (m_resourceDefs.containsKey(factory)) {
			m_logger.error("pool already exists for resource: " + factory);
			throw new IllegalStateException("pool already exists for resource: "
					+ factory);
		} else {
			ConnectorResourceDef resDef = createResourceDef(factory, config);
			m_resourceDefs.put(factory, resDef);
			m_logger.debug("REGISTERING_NEW_POOL", resDef);
			addPoolForResource(resDef, config);
			return;
		}
	}

	/**
	 * The connection interface class must load, or a ConnectorConfigException is thrown. A
	 * configured definition class needs a public constructor taking (ManagedConnectionFactory,
	 * String, Class, TransactionManager). Any failure goes through processConfigException, which
	 * always throws. The default ConnectorResourceDef is therefore built only when no class name
	 * is configured.
	 */
	private ConnectorResourceDef createResourceDef(ManagedConnectionFactory resource,
			ConnectorConfig config) throws ResourceException {
		ConnectorResourceDef ret = null;
		Class rdHandleClass = null;
		String txSupport = config.getConnectorDD().getTransactionSupport();
		try {
			rdHandleClass = Class.forName(config.getConnectorDD()
					.getConnectionInterface());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConnectorConfigException(e.toString());
		}
		String defType = config.getResourceDefClassName();
		if (defType != null)
			try {
				Class rdClass = Class.forName(defType);
				Constructor rdCons = rdClass.getConstructor(new Class[] {
						ManagedConnectionFactory.class,
						String.class,
						Class.class,
						TransactionManager.class });
				ret = (ConnectorResourceDef) rdCons.newInstance(new Object[] {
						resource, txSupport, rdHandleClass,
						m_transactionManager });
			} catch (ClassNotFoundException cnfe) {
				processConfigException("Resource definition class: '" + defType
						+ "' not found.", cnfe);
			} catch (Exception e) {
				processConfigException("Error instantiating resource definition: '"
						+ defType + "'.", e);
			}
		if (ret == null)
			ret = new ConnectorResourceDef(resource, txSupport, rdHandleClass,
					m_transactionManager);
		return ret;
	}

	/**
	 * The definition is unmapped first and the pool is destroyed after it is removed from the map,
	 * so a lookup made afterwards cannot find a destroyed pool. An unknown factory is only logged.
	 */
	public synchronized void removePoolForResource(ManagedConnectionFactory factory) {
		String METHOD = "removePoolForResource";
		m_logger.debug("ENTER", CLASS, METHOD);
		ResourceDef resDef = (ResourceDef) m_resourceDefs.remove(factory);
		if (resDef != null) {
			ConnectionPool pool = findConnectionPool(resDef);
			if (pool != null) {
				m_logger.debug("UNREGISTERING_POOL", pool);
				m_connectionPools.remove(resDef);
				pool.destroy();
			} else {
				m_logger.debug("POOL_NOT_FOUND", factory);
			}
		} else {
			m_logger.debug("POOL_NOT_FOUND", factory);
		}
		return;
	}

	/**
	 * The lookup uses the factory's own equals and hashCode; a null argument returns null without
	 * touching the map.
	 */
	public synchronized ConnectorResourceDef getResourceDef(Object resourceType) {
		String METHOD = "findResourceDefinition";
		m_logger.debug("ENTER", CLASS, METHOD);
		ConnectorResourceDef resDef = null;
		if (resourceType != null)
			resDef = (ConnectorResourceDef) m_resourceDefs.get(resourceType);
		return resDef;
	}

	protected synchronized ConnectionPool findConnectionPool(ResourceDef resDef) {
		String METHOD = "findConnectionPool";
		m_logger.debug("ENTER", CLASS, METHOD);
		ConnectionPool group = null;
		if (resDef != null)
			group = (ConnectionPool) m_connectionPools.get(resDef);
		return group;
	}

	/**
	 * A configured size of zero or less falls back to the default, so a size of 0 with a default
	 * of 10 gives a pool of 10. This method is not synchronized itself; it is reached from the
	 * synchronized public overload.
	 */
	protected ConnectionPool addPoolForResource(ResourceDef resDef,
			ConnectorConfig config) throws ResourceException {
		String METHOD = "addPoolForResource";
		m_logger.debug("ENTER", CLASS, METHOD);
		if (resDef == null)
			throw new IllegalArgumentException("Null Resource Def!");
		BasicConnectionPool pool = null;
		String poolClassName = config.getPoolClassName();
		config.getResourceDefClassName();
		int maxPoolSize = config.getMaxPoolSize();
		if (maxPoolSize <= 0)
			maxPoolSize = m_defaultPoolSize;
		// A configured pool class must have a public no-argument constructor and extend
		// BasicConnectionPool. Any exception, including one thrown by start, prints a warning, and
		// the default pool class is used instead.
		if (poolClassName != null && poolClassName.length() > 0)
			try {
				Class poolClass = Class.forName(poolClassName);
				pool = (BasicConnectionPool) poolClass.newInstance();
				pool.setTransactionManager(m_transactionManager);
				pool.setMaxSize(maxPoolSize);
				pool.setResourceDef(resDef);
				pool.start();
			} catch (Exception e) {
				System.err
						.println("WARNING: Cannot instantiate configured pool class '"
								+ poolClassName
								+ "' for resource '"
								+ config.getConfigName()
								+ "'. A stack trace follows. Default pool class will be used.");
				e.printStackTrace();
				pool = null;
			}
		if (pool == null)
			pool = new BasicConnectionPool(resDef, maxPoolSize,
					m_transactionManager);
		m_connectionPools.put(resDef, pool);
		// The managed object name is "pool." followed by the config name, so a config named "mail"
		// is registered as "pool.mail".
		m_jmxPortal.addManagedObject("pool." + config.getConfigName(),
				"pool-info", pool);
		m_logger.debug("NEW_POOL_REGISTERED", resDef, pool);
		return pool;
	}

	/**
	 * Holding the lock keeps add and remove calls from changing the map while its values are
	 * walked.
	 */
	public synchronized void flush() {
		if (m_connectionPools != null) {
			Iterator iter = getPools();
			while (iter.hasNext()) {
				ConnectionPool p = (ConnectionPool) iter.next();
				if (p != null)
					p.flush();
			}
		}
	}

	public String toString() {
		return getDescription();
	}

	public String getDescription() {
		String METHOD = "getDescription";
		m_logger.debug("ENTER", CLASS, METHOD);
		StringBuffer retBuf = new StringBuffer();
		retBuf.append("PoolManager(").append(getClass().getName()).append(")")
				.append(" dynamic=").append(m_dynamicPools);
		return retBuf.toString();
	}

	/**
	 * Always throws and never returns. The message becomes the given text followed by the cause in
	 * parentheses, for example "Resource definition class: 'X' not found.
	 * (java.lang.ClassNotFoundException: X)". The cause is attached as the linked exception.
	 */
	protected void processConfigException(String message, Exception t)
			throws ConnectorConfigException {
		t.printStackTrace();
		if (message == null)
			message = t.toString();
		else
			message = message + " (" + t.toString() + ")";
		ConnectorConfigException cce = new ConnectorConfigException(message);
		cce.setLinkedException(t);
		throw cce;
	}
}
