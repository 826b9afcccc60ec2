package com.hp.mwlabs.j2ee.resource.connector.repository;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.ResourceUtils;
import com.hp.mwlabs.as.services.classloader.ApplicationClassLoader;
import com.hp.mwlabs.as.services.classloader.ApplicationClassLoaderManager;
import com.hp.mwlabs.as.services.classloader.MismatchedPackagesException;
import com.hp.mwlabs.common.lang.DelegatingClassLoader;
import com.hp.mwlabs.common.lang.GenericClassLoader;
import com.hp.mwlabs.j2ee.resource.connector.pool2.ConnectionManagerImpl;
import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfig.ConfigProperty;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarException;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;

public class ConnectorConfigRepository {
    private static final String CLASS = ConnectorConfigRepository.class.getName();
    
    public static final String RESOURCE_ADAPTER_LOG_STREAM = "RESOURCE_ADAPTER_LOG_STREAM";
    public static final String ENTER = "ENTER";

    /**
    * hold the logger for this repository
    */

    private Logger m_logger = LogChannelFactory.getChannel().getLogger();

    /**
    * the application classloader manager for the HPas
    */
    private ApplicationClassLoaderManager m_appClassLoaderMgr;

    /**
    * maps the ManagedConnectionFactory objects to their ConnectorConfig objects
    */
    private Hashtable m_configurationFactoryMap;

    /**
    * hold the names of all the configurations in the repository
    */
    private NameMap m_applicationNames;

    /**
    * a map of all adapter names in the repository mapped to their adapter archives
    */
    private Hashtable m_adapters = new Hashtable();

    /**
    * table that holds the class loaders for resource adapters indexed by the adapter name
    */
    private Hashtable m_classLoaders = new Hashtable();

    /**
    * configuration version number of the config contents
    */
    private long m_configVersion;

    private RepositoryListener m_listener;

    /**
    * Constructor for the ConnectorConfigRepository object
    */
    public ConnectorConfigRepository() {
    	m_configurationFactoryMap = new Hashtable();
    	
        m_applicationNames = new NameMap();

        m_logger.debug("INIT");
    }

    public void cleanup() {
        m_logger.debug(ENTER, "cleanup");
    }

    public void setRepositoryListener(RepositoryListener l) {
        m_listener = l;
    }

    public ApplicationClassLoaderManager getApplicationClassLoaderManager() {
        return m_appClassLoaderMgr;
    }

    public void setApplicationClassLoaderManager(ApplicationClassLoaderManager appClassLoaderMgr) {
        m_appClassLoaderMgr = appClassLoaderMgr;
    }

    /**
    * Finds the configuration for a connector.
    *
    * @param appName      the application name
    * @param jndiName     the JNDI name
    * @param refType      optional parameter specifying the reference type,
    *                     or null if not used
    * @return             the <b>found</b> connector configuration
    *                     or <code>null</code> if a configuration could not be found
    */
   public ConnectorConfig findConfiguration(String appName, String appId, String jndiName, String refType) {
        ConnectorConfig config = null;

        // Logged before the null check, so a call with a null JNDI name is still traced.
        m_logger.debug(ENTER, "findConfiguration", appName, appId, jndiName, refType);

        // A null JNDI name is rejected outright. Not finding a configuration is not an error: it
        // is logged at info level and null is returned.
        if (jndiName == null) {
            throw new IllegalArgumentException("Null JNDI Name!");
        }

        // get the configuration by advertised name
        config = m_applicationNames.findConfigByAdvertisedName(appName, appId, jndiName, refType);

        if (config == null) {
            // we did not find the configuration
            m_logger.info("NO_SUCH_CONFIG", appName, appId, jndiName, refType == null ? "" : refType);
        }

        return config;
    }

    /**
    * Finds the configuration for a ManagedConnectionFactory, <b>null if not found</b>
    *
    * @param mcf  the ManagedConnectionFactory to find the configuration for
    * @return     the configuration for the ManagedConnectionFactory,
    *             otherwise <code>null</code> if a configuration is not associated with the ManagedConnectionFactory
    */
    public ConnectorConfig findConfigurationByConnectionFactory(ManagedConnectionFactory mcf) {
        m_logger.debug(ENTER, "findConfigurationByConnectionFactory", mcf);

        // The map is keyed by factory instance, so only factories created by
        // initializeRuntimeConfig are found.
        return (ConnectorConfig) m_configurationFactoryMap.get(mcf);
    }

    /**
    * Gets the handle interface class object associated with the ManagedConnectionFactory,
    * returning <b>null if not found</b>
    *
    * @param mcf  the ManagedConnectionFactory to find the configuration for
    * @return     the handle interface class object associated with the ManagedConnectionFactory,
    *             otherwise  <code>null</code> if not found.
    */
    public Class getHandleInterface(ManagedConnectionFactory mcf) {
        m_logger.debug(ENTER, "getHandleInterface", mcf);

        Class ret = null;

        ConnectorConfig config = (ConnectorConfig) m_configurationFactoryMap.get(mcf);

        if (config != null) {
            ret = config.getHandleInterface();
        }

        return ret;
    }

    /**
    * Returns an enumeration of the configurations registered with a ManagedConnectionFactory
    *
    * @return   an enumeration of the values of the factory map
    */
    public Enumeration managedConnectionFactories() {
        // The values are ConnectorConfig objects, not the factories themselves.
        m_logger.debug(ENTER, "managedConnectionFactories");

        // all active connection factories
        return m_configurationFactoryMap.elements();
    }

    /**
    * Gets the resourceFactoryType attribute of the ConnectorConfigurationRepository object
    *
    * @param appName    the application name
    * @param jndiName  the JNDI name for the connection factory
    * @return   the resourceFactoryType value
    */
    public String getResourceFactoryType(String appName, String appId, String jndiName) {
        m_logger.debug(ENTER, "getResourceFactoryType", appName, appId, jndiName);

        String ret = null;
        ConnectorConfig config = null;

        // Any exception from the lookup is swallowed, so a null JNDI name yields a null type
        // rather than an IllegalArgumentException.
        try {
            config = findConfiguration(appName, appId, jndiName, null);
        } catch (Exception e) {

        }

        if (config != null) {
            ConnectorDD dd = config.getConnectorDD();

            // A found configuration without a deployment descriptor is treated as a broken state
            // and raises IllegalStateException instead of returning null.
            if (dd == null) {
                // this should not happen, but I suppose it could if there's
                // a bug somewhere...
                m_logger.error("ILLEGAL_CONFIG_STATE", config);
                throw new IllegalStateException("ERROR: Connector Deployment descriptor"
                        + " reference not set in connector config!");
            }

            ret = dd.getConnectionFactoryInterface();
        }

        return ret;
    }

    public long incrementConfigVersion() {
        m_logger.debug(ENTER, "incrementConfigVersion");

        // Post-increment returns the version in force before the bump. For example, from 0 a call
        // returns 0 and leaves the version at 1, so adapters and configs stamped afterwards carry
        // 1.
        return m_configVersion++;
    }

    public void addAdapter(ResourceAdapterArchive adapter) {
        m_logger.debug(ENTER, "addAdapter", adapter);

        // Stamps the adapter with the current version. A later name collision replaces the earlier
        // archive in the table, and the class loader cached for that archive is dropped.
        adapter.setConfigVersion(m_configVersion);
        m_adapters.put(adapter.getName(), adapter);
        m_classLoaders.remove(adapter.getName());
    }

    public ResourceAdapterArchive removeAdapter(String adapterName) {
        m_logger.debug(ENTER, "removeAdapter", adapterName);

        m_classLoaders.remove(adapterName);
        return (ResourceAdapterArchive) m_adapters.remove(adapterName);
    }

    /**
    * Finds an adapter archive in the repository with the
    * given adapter name.
    *
    * @param adapterName    The name of the adapter to find in the repository
    * @return        The adapter archive or <code>null</code>
    */
    public ResourceAdapterArchive findAdapterByName(String adapterName) {
        m_logger.debug(ENTER, "findAdapterByName", adapterName);

        return (ResourceAdapterArchive) m_adapters.get(adapterName);
    }

    /**
    * Returns an enumeration of adapter names contained in the
    * repository
    *
    * @return    a <code>java.util.Enumeration</code> of adapter archive
    *            names
    */
    public Enumeration adapterNames() {
        m_logger.debug(ENTER, "adapterNames");

        return m_adapters.keys();
    }

    /**
     * Validation runs first, so a rejected configuration leaves the name map untouched.
     */
    public void addConfiguration(ConnectorConfig config) throws ConnectorConfigException {
        m_logger.debug(ENTER, "addConfiguration", config != null ? config.getConfigName() : "(null)");

        validateConfiguration(config);

        // register the configuration in the name map
        m_applicationNames.addConfig(config);
    }

    public ConnectorConfig removeConfigurationByAdvertisedName(String appName, String appId, String jndiName)
            throws ConnectorConfigException {
        m_logger.debug(ENTER, "removeConfigurationByAdvertisedName", appName, appId, jndiName);

        ConnectorConfig config = null;

        // Only an exception from the lookup, such as a null JNDI name, is logged here. A simple
        // miss returns null silently.
        try {
            config = findConfiguration(appName, appId, jndiName, null);
        } catch (Exception e) {
            m_logger.error("ERROR_CONFIG_NOT_FOUND", appName, appId, jndiName);
        }

        if (config != null) {
            // Removal goes through the configuration name because the name map indexes
            // configurations by application and configuration name.
            config = removeConfigurationByConfigName(appName, appId, config.getConfigName());
        }

        return config;
    }

    public ConnectorConfig removeConfigurationByConfigName(String appName, String appId, String configName) {
        m_logger.debug(ENTER, "removeConfiguration", appName, appId, configName);

        ConnectorConfig config = null;

        // A null name is logged and yields null instead of reaching createConfigKey, which would
        // throw.
        if (configName != null) {
            config = m_applicationNames.findConfigByName(appName, configName);

            if (config != null) {

                // remove the configuration from the factory map
                ManagedConnectionFactory factory = config.getConnectionFactory();

                // Configurations that were never initialized for run time have no factory, so
                // there is nothing to drop from the factory map.
                if (factory != null) {
                    m_configurationFactoryMap.remove(factory);
                }

                // remove the config from the name space
                m_applicationNames.removeConfig(config);
            }

            return config;
        } else {
            m_logger.error("INVALID_CONFIG_NAME");

            return null;
        }
    }

    /**
    * Does run time configuration initialization of a connector configuration.
    * This involves creating the <code>ManagedConnectionFactory</code> and
    * the handle interface etc.
    *
    * @param config           the connector configuration to ready for run time use
    * @param containerManaged whether authentication is container managed
    * @param shareable        whether connection sharing is supported
    * @exception ResourceException  thrown if the configuration cannot be initialized
    */
    public synchronized void initializeRuntimeConfig(ConnectorConfig config, boolean containerManaged,
            boolean shareable) throws ResourceException {
        m_logger.debug(ENTER, "initializeRuntimeConfig", config != null ? config.getConfigName() : "(null)", ""
                + containerManaged, "" + shareable);

        String appName = config.getApplication();
        String appId = config.getApplicationId();

        // get the class loader associated with the config
        ClassLoader cl = getConfigClassLoader(config, true);
        ManagedConnectionFactory factory = createManagedConnectionFactory(config, cl);
        config.setConnectionFactory(factory);
        
        // A log writer is attached only when the configuration defines a debug level.
        if(config.getDebugLevel()!=null){
        	setLogWriter(factory);
        }
        // Associate the ManagedConnectionFactory with the ConnectorConfig.
        m_configurationFactoryMap.put(factory, config);

        // the handle interface of the connection object handed out to clients
        config.setHandleInterface(createHandleInterface(config, cl));

        // flag indicating whether authentication is container managed
        config.setAuthenticationContainerManaged(containerManaged);

        // flag indicating that sharing connections is supported
        config.setSharingSupported(shareable);

        // set configuration version to current
        config.setConfigVersion(m_configVersion);

        // add the configuration classloader to application class loader
        registerConfigClassLoader(cl, appName, appId);

        // fire an event to indicate that a configuration was added
        m_listener.configurationAdded(config);
    }
    
    /**
     * Failures while attaching the writer are logged as warnings and never abort run time
     * initialization.
     */
    private void setLogWriter(ManagedConnectionFactory mcf){
    	m_logger.debug(ENTER, "setLogWriter",mcf);
    	try{
    		// The PrintWriter is created without auto flush, so adapter output reaches the
    		// repository logger only when the adapter flushes the writer.
    		PrintWriter printWriter = new PrintWriter(new ResourceAdapterLogStream(this));
    		mcf.setLogWriter(printWriter);
    	}catch(ResourceException re){
    		m_logger.log( LogConstants.LOG_LEVEL_WARNING, "LOGWRITER_EXCEPTION",  ConnectionManagerImpl.getExceptionMessage(re));
    	}catch(Throwable e){
    		m_logger.log( LogConstants.LOG_LEVEL_WARNING, "LOGWRITER_EXCEPTION",  ConnectionManagerImpl.getExceptionMessage(e));
    	}
    }
    	
    /**
    * Creates the ManagedConnectionFactory of a configuration and sets its
    * bean properties from the configuration or the deployment descriptor.
    *
    * @param config         the configuration to create the ManagedConnectionFactory for
    * @param rarClassLoader the class loader to instantiate the <code>ManagedConnectionFactory</code> with
    * @return   the created ManagedConnectionFactory
    * @exception ResourceException  thrown if the factory cannot be created
    */
    private ManagedConnectionFactory createManagedConnectionFactory(ConnectorConfig config, ClassLoader rarClassLoader) throws ResourceException {
        m_logger.debug(ENTER, "createManagedConnectionFactory", (config != null ? config.getConfigName() : "(null)"),
                rarClassLoader);

        // the deployment descriptor of the connector being associated with the archive
        ConnectorDD connectorDef = config.getConnectorDD();

        if (connectorDef == null) {
            // this is an error in the implementation as the connection descriptor
            // should always be set before this method is called
            throw new ConnectorConfigException(
                    "Internal Error: Connector config object has no deployment descriptor.");
        }

        try {
            // get the ManagedConnectionFactory object from the deployment descriptor
            String mcfClassName = connectorDef.getManagedConnectionFactoryClass();
            // Loading through the adapter's loader with initialize set to true runs the class's
            // static initializers in that loader.
            Class mcfClass = Class.forName(mcfClassName, true, rarClassLoader);
            // Requires an accessible no-argument constructor; otherwise the exception is wrapped
            // below.
            ManagedConnectionFactory mcf = (ManagedConnectionFactory) mcfClass.newInstance();

            // set the config properties on the ManagedConnectionFactory
            PropertyDescriptor[] beanProps = ResourceUtils.getBeanProps(mcf);
            // Every bean property of the factory is tried. A value in the configuration wins over
            // a config-property of the same name in the deployment descriptor, and a property
            // found in neither keeps the factory's default.
            for (int i = 0; i < beanProps.length; i++) {
                String propName = beanProps[i].getName();
                String lookupName;
                // properties are looked up with the first letter of the bean
                // property name in upper case, e.g. "tuxedoLinkFlags" becomes "TuxedoLinkFlags"
                if (propName.length() > 1) {
                	lookupName = Character.toUpperCase(propName.charAt(0)) 
                       + propName.substring(1, propName.length());
                } else {
                	// A one-letter property such as "x" is looked up as "X". An empty property
                	// name would throw here and be wrapped as a ConnectorConfigException.
                	lookupName = Character.toUpperCase(propName.charAt(0)) + "";
                }

                if (config.hasProperty(lookupName)) {
                    m_logger.debug("settingMCFProp", propName, lookupName, config.getProperty(lookupName));
                    ResourceUtils.setBeanProperty(mcf, propName, config.getProperty(lookupName));
                } else { // look for property as a "config-property" in the rar file
                     ConfigProperty prop = config.getConnectorDD().getConfigProperty( lookupName);
                     if( prop != null && prop.value != null)
                         ResourceUtils.setBeanProperty(mcf, propName, prop.value);
                }
            }

            return mcf;
        } catch (ClassNotFoundException e) {
            throw new ConnectorConfigException("Exception creating MCF: " + e.toString());
        } catch (IllegalAccessException e) {
            throw new ConnectorConfigException("Exception creating MCF: " + e.toString());
        } catch (InstantiationException e) {
            throw new ConnectorConfigException("Exception creating MCF: " + e.toString());
        } catch (Exception e) {
            // All failures, including those from setting properties, reach the caller as
            // ConnectorConfigException carrying only the original exception's text.
            throw new ConnectorConfigException("Exception creating MCF: " + e.toString());
        }
    }

    /**
    * Method used to create the possible handle interface.  This is the client connection handle
    * object.
    *
    * @param config
    * @param rarClassLoader
    * @return   the handle interface class
    */
    private Class createHandleInterface(ConnectorConfig config, ClassLoader rarClassLoader) throws ConnectorConfigException {
        Class handle = null;

        // Ask the connector deployment descriptor for the name of the possible handle interface.
        String handleInterface = config.getConnectorDD().getConnectionInterface();

        try {
            // Loaded through the same loader as the factory, so the handle class matches what the
            // factory hands out.
            handle = Class.forName(handleInterface, true, rarClassLoader);
        } catch (ClassNotFoundException cnfe) {
            // the resource adapter archive has been setup incorrectly
            throw new ConnectorConfigException("Exception creating handle interface: " + cnfe);
        }

        return handle;
    }

    private ClassLoader getConfigClassLoader(ConnectorConfig config, boolean create) {
        ClassLoader cl = null;

        // The loader cache is keyed by adapter name. If creation fails, the error is only logged
        // and null is returned.
        ResourceAdapterArchive adapter = (ResourceAdapterArchive) m_adapters.get(config.getConnectorName());

        if (adapter != null) {
            cl = (ClassLoader) m_classLoaders.get(adapter.getName());
        }

        if (cl == null && create) {
            try {
                cl = createAdapterClassLoader(adapter);
                m_classLoaders.put(adapter.getName(), cl);
            } catch (Exception e) {
                m_logger.error("ERR_CREATE_CLSLDR", e);
            }
        }

        return cl;
    }

    private ClassLoader createAdapterClassLoader(ResourceAdapterArchive adapter) throws FileNotFoundException, JarException, ResourceException, MalformedURLException {
        m_logger.debug(ENTER, "createAdapterClassLoader");

        GenericClassLoader cl = new GenericClassLoader();

        // Entries alternate between an archive file name and the path of the jar extracted from
        // it. Only the path is used.
        Enumeration entries = adapter.inflate();

        // the inflated entries come in pairs of file name and extracted jar path
        while (entries.hasMoreElements()) {
            String filename = (String) entries.nextElement();

            // An odd number of entries makes this second read throw NoSuchElementException.
            String rarJar = (String) entries.nextElement();

            m_logger.debug("ADDING", rarJar);

            cl.addArchive(new File(rarJar));
        }

        return cl;
    }

    private void registerConfigClassLoader(ClassLoader rarClassLoader, String appName, String appId) throws ResourceDeploymentException {
        m_logger.debug(ENTER, "registerConfigClassLoader");

        if (m_appClassLoaderMgr != null) {
            try {
                // The application loader must also be a DelegatingClassLoader. Any other failure,
                // including a failed cast, is wrapped as ResourceDeploymentException.
                ApplicationClassLoader appClassLoader = (ApplicationClassLoader) m_appClassLoaderMgr.getApplicationClassLoader(appName, appId);
                ((DelegatingClassLoader) appClassLoader).addDelegate(rarClassLoader);
            } catch (MismatchedPackagesException mpe) {
                throw new ResourceDeploymentException("could not get application class loader for '"
                        + appName + "/" + appId + "' : " + mpe);
            } catch (Throwable t) {
            	t.printStackTrace();
                throw new ResourceDeploymentException("trying to add rar to application class loader: " + t);
            }
        } else {
            // Without a manager the adapter classes stay reachable only through the adapter's own
            // loader.
            m_logger.warn("SKIPPING_REGISTER_WITH_APP_CLASSLOADER");
        }
    }

    /**
     * Rejects a null configuration, a null name, a name already used in the same application, and
     * any JNDI name already advertised in the application's namespace.
     */
    private void validateConfiguration(ConnectorConfig config) throws ConnectorConfigException {
        if (config == null) {
            m_logger.error("NULL_CONFIG");
            throw new IllegalArgumentException("Null configuration object!");
        }

        String configName = config.getConfigName();

        if (configName == null) {
            m_logger.error("NULL_CONFIG_NAME");
            throw new ConnectorConfigException("configuration name is null");
        }

        // Name uniqueness is checked by application name only; the application id is not part of
        // the key.
        if (m_applicationNames.containsConfigWithName(config.getApplication(), configName)) {
            m_logger.error("DUP_CONFIG_NAME", configName);
            throw new ConnectorConfigException("duplicate configuration name: " + configName);
        }

        if (m_applicationNames.containsDuplicateAdvertisedName(config)) {
            throw new ConnectorConfigException("Duplicate advertised name found in configuration " +
                config.getConfigName() + ".");
        }
    }

    private static class NewFactoryEnumeration implements Enumeration {

        Enumeration m_enum;

        /**
         * Takes a snapshot at construction of configurations whose version is strictly newer. With
         * compareVersion 3, a config at version 4 is kept and one at version 3 is not. Enumerates
         * their factories, not the configurations.
         */
        public NewFactoryEnumeration(Enumeration entries, long compareVersion) {
            super();

            // find all the config objects that have a more recent
            // version than the compareVersion then save them
            // in a vector
            Vector newerConfigs = new Vector();

            while (entries.hasMoreElements()) {
                ConnectorConfig entry = (ConnectorConfig) entries.nextElement();

                if (entry.getConfigVersion() > compareVersion) {
                    newerConfigs.add(entry);
                }
            }

            // initialize the enumeration
            m_enum = newerConfigs.elements();
        }

        public boolean hasMoreElements() {
            return m_enum.hasMoreElements();
        }

        public Object nextElement() {
            ConnectorConfig entry = (ConnectorConfig) m_enum.nextElement();

            return entry.getConnectionFactory();
        }

    }

    private static class FactoryEnumeration implements Enumeration {

        Enumeration m_enum;

        /**
         * Wraps the live enumeration and maps each configuration to its factory as it is read.
         */
        public FactoryEnumeration(Enumeration entries) {
            super();
            m_enum = entries;
        }

        public boolean hasMoreElements() {
            return m_enum.hasMoreElements();
        }

        public Object nextElement() {
            ConnectorConfig entry = (ConnectorConfig) m_enum.nextElement();

            return entry.getConnectionFactory();
        }

    }

    /**
    * Stores configurations by application and configuration name and,
    * per application namespace, by their advertised JNDI names.
    */
    private class NameMap {

        /**
         * Maps application name to a namespace of advertised JNDI name to configuration. The
         * application id does not take part in the key.
         */
        private HashMap m_appNamespaces;
        /**
         * Keyed by "application.configName"; see createConfigKey.
         */
        private HashMap m_configsByName;

        public NameMap() {
            m_appNamespaces = new HashMap();
            m_configsByName = new HashMap();
        }

        public void addConfig(ConnectorConfig config) {
            String appName  = config.getApplication();

            String appId    = config.getApplicationId();
            String configName  = config.getConfigName();

            // add the connection configuration to the global map
            m_configsByName.put(createConfigKey(appName, configName), config);

            HashMap ns = findAppNamespace(appName, appId, true);

            m_logger.debug("ADDING_CONFIG", configName, appName, appId);

            // add the configurations advertised to the namespace
            Enumeration i = config.getJndiNames();

            // Duplicate JNDI names would silently overwrite here. addConfiguration guards against
            // that by validating first.
            while (i.hasMoreElements()) {
                String name = (String) i.nextElement();

                ns.put(name, config);
            }
        }

        public ConnectorConfig removeConfig(ConnectorConfig config) {
            ConnectorConfig ret
                    = (ConnectorConfig) m_configsByName.remove(createConfigKey(config.getApplication(), config.getConfigName()));
            HashMap ns = findAppNamespace(config.getApplication(), config.getApplicationId(), false);

            m_logger.debug("REMOVING_CONFIG", config.getConfigName(), ns);

            Enumeration i = config.getJndiNames();

            while (i.hasMoreElements()) {
                String name = (String) i.nextElement();

                ns.remove(name);
            }

            return ret;
        }

        public boolean containsDuplicateAdvertisedName(ConnectorConfig config) {
            boolean ret = false;
            HashMap ns = findAppNamespace(config.getApplication(), config.getApplicationId(), false);

            if (ns != null) {
                Enumeration i = config.getJndiNames();

                // Stops at the first advertised name that already exists in the namespace.
                while (i.hasMoreElements() && !ret) {
                    String name = (String) i.nextElement();

                    if (ns.containsKey(name)) {
                        m_logger.debug("DUP_ADV_NAME", name);
                        ret = true;
                    }
                }
            }

            return ret;
        }

        public boolean containsConfigWithName(String appName, String configName) {
            return findConfigByName(appName, configName) != null;
        }

        public ConnectorConfig findConfigByName(String appName, String configName) {
            return (ConnectorConfig) m_configsByName.get(createConfigKey(appName, configName));
        }

        public ConnectorConfig findConfigByAdvertisedName(String appName, String appId, String advertisedName, String type) {
            ConnectorConfig config = null;

            HashMap ns = findAppNamespace(appName, appId, false);

            // The global "HPAS_DEFAULT" namespace is consulted only when the application has no
            // namespace at all. It is not consulted when the application's namespace lacks the
            // name.
            if (ns != null) {
                // try to find the referenced resource in the named application
                config = (ConnectorConfig) ns.get(advertisedName);
            } else {
                m_logger.debug("USING_GLOBAL");

                // no namespace for the application, so try the global namespace
                ns = findAppNamespace("HPAS_DEFAULT", null, false);

                if (ns != null) {
                    config = (ConnectorConfig) ns.get(advertisedName);

                    m_logger.debug("FOUND_GLOBAL", new Boolean(config != null));

                    // only data sources are taken from the global namespace
                    if (config != null && !config.isDataSource()) {
                        config = null;
                    }
                }
            }

            // we found the configuration by name, now check that it has the requested type;
            // without a deployment descriptor the found config is the result
            if (type != null && config != null) {
                ConnectorDD dd = config.getConnectorDD();

                if (dd != null) {
                    String factoryInterface = dd.getConnectionFactoryInterface();

                    if (factoryInterface == null) {
                        config = null;
                    } else if (!factoryInterface.equals(type)) {
                        config = null;
                    }
                }
            }

            return config;
        }

        /**
         * Creates a key for config objects
         */
        private String createConfigKey(String appName, String configName) {
            if (configName == null) {
                throw new IllegalArgumentException("Null config name");
            }

            // A null application name maps to "HPAS_DEFAULT". For example, configuration "pool"
            // with no application becomes "HPAS_DEFAULT.pool", and with application "shop" becomes
            // "shop.pool".
            if (appName == null) {
                appName = "HPAS_DEFAULT";
            }

            return appName + "." + configName;
        }

        private HashMap findAppNamespace(String appName, String appId, boolean create) {
            // The appId parameter does not affect the key, so all ids of one application share a
            // namespace.
            String nsKey = appName;
            HashMap appNamespace = (HashMap) m_appNamespaces.get(nsKey);

            if (appNamespace == null && create) {
                appNamespace = new HashMap();
                m_appNamespaces.put(nsKey, appNamespace);
            }

            return appNamespace;
        }

    }

    /**
     * Collects what a resource adapter writes through its log writer and hands it to the
     * repository logger on each flush.
     */
    private static class ResourceAdapterLogStream extends OutputStream{
		private final int MAX_BUFFER_SIZE;
		private StringBuffer buff;	
		private final ConnectorConfigRepository repository; 
    	
	    public void write(byte[] b){
    		write(b,0,b.length);	
	    }
	    
	    public void write(byte[] b,int off,int len){
		    // Each byte is appended as one char, so text is buffered byte by byte rather than
		    // decoded as a multi-byte encoding.
		    for(int i = off;i < off + len;i++){
    			buff.append((char)b[i]);    			
	    	}	    		
	    }	
	    public void write(int b){
		    buff.append((char)b);
	    }
	    
	    /**
	     * Closing does not flush, so anything written since the last flush is not logged.
	     */
	    public void	close(){}
	
	    public void flush(){
    		repository.m_logger.debug(RESOURCE_ADAPTER_LOG_STREAM, buff.toString());	  		
	    	// Resets the buffer so each flush logs only text written since the previous one.
	    	buff=new StringBuffer();	    	
	    }

    	private ResourceAdapterLogStream(ConnectorConfigRepository repository){
    		this.repository=repository;
    		MAX_BUFFER_SIZE=1024;
    		this.buff=new StringBuffer();
	    }
    }

}
/* End Class */
