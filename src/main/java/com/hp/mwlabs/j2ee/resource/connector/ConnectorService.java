package com.hp.mwlabs.j2ee.resource.connector;

import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DTDResolver;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.Target;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mw.resource.ConfiguredResources;
import com.hp.mw.resource.JMXPortal;
import com.hp.mw.resource.pool2.PoolManager;
import com.hp.mwlabs.as.partitions.j2ee.deployment.DeploymentTarget;
import com.hp.mwlabs.as.services.classloader.ApplicationClassLoaderManager;
import com.hp.mwlabs.j2ee.naming.ReferenceResolver;
import com.hp.mwlabs.j2ee.resource.connector.pool2.ConnectionManagerImpl;
import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfig;
import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfigException;
import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfigInfoBean;
import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfigRepository;
import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorServiceConfig;
import com.hp.mwlabs.j2ee.resource.connector.repository.EmptyConfigException;
import com.hp.mwlabs.j2ee.resource.connector.repository.RepositoryListener;
import com.hp.mwlabs.j2ee.resource.connector.repository.ResourceAdapterArchive;
import com.hp.mwlabs.j2ee.resource.connector.repository.ResourceDeploymentException;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.TransactionManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ---WARNING--- Concurrency impacts:
 * Only {@link #m_context} is used for synchronization.
 * The rest of the properties are shared and are NOT synchronized
 */
public class ConnectorService implements  Service, Animatable, Target, JMXPortal,
    RepositoryListener, ConfiguredResources, ConnectorServiceInterface, DeploymentTarget {
    /**
     * A common variable to get the CLASS name
     */
    public static final String CLASS = ConnectorService.class.getName();

    /**
     * Keys passed to m_logger as the first argument in place of literal message text.
     */
    public static final String APPLICATION_NAME = "APPLICATION_NAME";
    public static final String APPLICATION_ID = "APPLICATION_ID";
    public static final String COULD_NOT_CONFIG = "COULD_NOT_CONFIG";
    public static final String COULD_NOT_UNCONFIG = "COULD_NOT_UNCONFIG";
    public static final String ERROR_CONFIGURING = "ERROR_CONFIGURING";
    public static final String ERROR_UNCONFIGURING = "ERROR_UNCONFIGURING";
    public static final String ERROR_UPDATING_POOL_MANAGER = "ERROR_UPDATING_POOL_MANAGER";
    public static final String FACTORY_TYPE_IN_REPOSITORY = "FACTORY_TYPE_IN_REPOSITORY";
    public static final String JNDI_IN_REFERENCE = "JNDI_IN_REFERENCE";
    public static final String NO_RARS_TO_BE_PROCESSED = "NO_RARS_TO_BE_PROCESSED";
    public static final String RESOURCE_AUTH = "RESOURCE_AUTH";
    public static final String RESOURCE_AUTH_ERROR = "RESOURCE_AUTH_ERROR";
    public static final String RESOURCE_SHARE = "RESOURCE_SHARE";
    public static final String RESOURCE_SHARE_ERROR = "RESOURCE_SHARE_ERROR";
    public static final String RESOURCE_SHARE_NOT_FOUND = "RESOURCE_SHARE_NOT_FOUND";


    /**
     * Built once at class load from the product home system property and always ends in a
     * separator, so file names are appended directly. A home of "/opt/app" gives
     * "/opt/app/xml/dtds/" on Unix; an unset property gives a path starting with "null".
     */
    private static final String XML_DTD_DIR = (new StringBuffer()).append(System.getProperty("com.hp.product.home")).append(File.separator).append("xml").append(File.separator).
        append("dtds").append(File.separator).toString();
    /**
     * initializeService maps this public ID to the local file below, so it must match a
     * descriptor's DOCTYPE exactly.
     */
    private static final String CONNECTOR_1_0_DTD_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD Connector 1.0//EN";
    private static final String CONNECTOR_1_0_DTD_FILE = (new StringBuffer()).append(XML_DTD_DIR).append("connector_1_0.dtd").toString();
    /**
     * Compared case-sensitively against the "resource.authorization" reference value.
     */
    private final String  AUTH_CONTAINER_MANAGED = "Container";
    private final String  AUTH_APPLICATION_MANAGED = "Application";

    //---WARNING--- This is the only synchronized member variable
    private ServiceContext m_context = null;

    /**
     * Holds the clone taken in setServiceContext; startService reads its document,
     * reconfigureService does not update it.
     */
    private Configuration m_config = null;
    private Logger m_logger;
    private TransactionManager m_transactionManager = null;
    private ApplicationClassLoaderManager m_appClassLoaderManager = null;
    private ReferenceResolver m_referenceResolver = null;

    private ConnectorDescriptor m_descriptor;
    private ConnectionManagerImpl m_connectionManager;
    private ConnectorConfigRepository m_configurationRepository;
    /**
     * The last document applied, kept so reconfigureService can reset from it before applying the
     * next one.
     */
    private Document m_deploymentDescriptor = null;
    /**
     * Every getResource call increments the count, null references included, but elapsed time is
     * added only for references with a resource name. The average is whole milliseconds,
     * truncated: total 7 over 2 requests gives 3.
     */
    private int m_numOfRequests = 0;
    private long m_totalRequestElapsTime = 0;
    private long m_averageRequestElapsTime = 0;

    /**
     * When true, getResource retries a failed lookup under the default application name with a
     * null application id.
     */
    private boolean m_cts12Compatible = false;


    /**
     *  <br>This is used by the Kernel to pass the appropiate context to the Service.
     *  The context can be used by the Service to acquire other Service(s) or register
     *  job(s). It also provides a way to retrieve initial configuration associated
     *  with the Service.
     *  <br>It should not block.
     *  @param  context An interface which contains all the contextual information
     *                  the Service needs to interact with other entities in the Kernel.
     */
    public void setServiceContext(ServiceContext context) {
        // A null context throws NullPointerException at the synchronized block. On
        // ConfigurationException m_config stays null, and startService then fails at getDocument
        // with a ServiceException.
        m_context = context;

        try {
            synchronized (m_context) {
                m_config = m_context.cloneConfiguration();
            } // end synchronized
        }
        catch ( ConfigurationException e ) {
            e.printStackTrace();
        }
    } // End setServiceContext()


    /**
     *  Gets called when the Container wants the Service to prepare to be started.
     *  This initializes the class
     *  @exception  ServiceException    A slightly more informative detail of error.
     *
     */
    public void initializeService() throws ServiceException {
        // Sets m_logger; every method that logs needs this to have run first.
        ConnectorLog.setChannel(m_context.getLogChannel());
        m_logger = ConnectorLog.getLogger(CLASS);

        //Register the DTD to a local resource
        DTDResolver resolver = DTDResolver.getInstance();
        // Registered before startService parses any descriptor, so connector 1.0 DTDs resolve to
        // the local file.
        resolver.registerDTD(CONNECTOR_1_0_DTD_PUBLIC_ID, CONNECTOR_1_0_DTD_FILE);

        try {
            // destroyService rebuilds this same name to unregister, so both must pass the same
            // arguments.
            ObjectName name = createMBeanName(m_context.getFullName(), "as.connector");
            Object mbean = new ExtendedModelMBean(this);
            ((MBeanServer)m_context.getAgent()).registerMBean(mbean, name);
        }
        catch (Throwable t) {
          // An MBean failure is logged only; initialisation continues.
          t.printStackTrace();
          //This should never really happen!!!
          m_logger.error("COULD_NOT_CREATE_MBEAN", t);
        }
    } // End initializeService()


    /**
     *  Starts this Service. Acquires the Services it depends on, sets up the
     *  configuration repository and the connection manager and processes the
     *  service configuration.
     *  <br>It should not block.
     *  @exception  ServiceException    A slightly more informative detail of error.
     *
     */
    public void startService() throws ServiceException {
        boolean success = false;

        //Try to acquire TransactionManager
        try {
            // Each dependency is optional: a failure only warns and leaves the field null. The
            // transaction manager is passed to ConnectionManagerImpl and the class loader manager
            // to the repository even when null.
            m_transactionManager = (TransactionManager) m_context.acquireService(
                TransactionManager.class, -1, null);
        }
        catch (ServiceException e) {
            m_logger.warn("COULD_NOT_ACQUIRE_TM");
        }
        //Try to acquire ApplicationClassLoaderManager
        try {
            m_appClassLoaderManager = (ApplicationClassLoaderManager) m_context.acquireService(
                ApplicationClassLoaderManager.class, -1, null);
        }
        catch (ServiceException e) {
            m_logger.warn("COULD_NOT_ACQUIRE_APP_CLASS_LOADER");
        }

        //Try to acquire ReferenceResolver
        try {
            m_referenceResolver = (ReferenceResolver) m_context.acquireService(
                ReferenceResolver.class, -1, null);
        }
        catch (ServiceException e) {
            m_logger.warn("COULD_NOT_ACQUIRE_REF_RES");
        }

        //Configure Configuration repository
        m_configurationRepository = new ConnectorConfigRepository();
        m_configurationRepository.setApplicationClassLoaderManager(m_appClassLoaderManager);
        // The repository notifies configurationAdded and configurationRemoved, which dereference
        // m_connectionManager.
        m_configurationRepository.setRepositoryListener(this);

        String ctsCompatProp = System.getProperty("com.hp.mwlabs.connector.ctsCompatibility");
        // Only the exact string "true" enables this; "TRUE" or "yes" leave it false.
        m_cts12Compatible = ctsCompatProp == null || ! ctsCompatProp.equals("true") ? false : true;
        // Created before any adapter or configuration is added, since the listener callbacks need
        // it.
        m_connectionManager = new ConnectionManagerImpl(m_configurationRepository, m_transactionManager, this);

        //For default Factories and pools, add to the configurations
        try {
            // Unlike the acquired services, a failure adding built-in connectors aborts startup.
            Iterator internalConnectors = ConnectorServiceConfig.internalConnectorNames();
            while (internalConnectors.hasNext()) {
                String name = (String)internalConnectors.next();
                m_configurationRepository.addAdapter(ConnectorServiceConfig.findInternalConnectorByName(name));
            } // while internalConnectors
        }
        catch (Exception e) {
            e.printStackTrace();
            m_logger.error("ERROR_CREATING_DEFAULTS", e);
            throw new ServiceException(CLASS, "1", e);
        }

        // Without a reference resolver no descriptor is registered, and lookups through it are not
        // routed here.
        if (m_referenceResolver != null) {
            m_descriptor = new ConnectorDescriptor(this);
            m_referenceResolver.setResourceProvider(m_descriptor, m_context.getContextProxy());
        }

        try {
            // A document without a root element only warns and the service still starts; any other
            // failure aborts startup. EmptyConfigException must stay caught before Throwable.
            m_deploymentDescriptor = m_config.getDocument();
            // false: archives named in the service configuration are not unpacked for their own
            // descriptors.
            processServiceConfiguration(m_deploymentDescriptor, false);
        } catch (EmptyConfigException ce) {
            m_logger.warn("EMPTY_CONFIG");
        }
        catch (Throwable t) {
            t.printStackTrace();
            m_logger.error("SERVICE_CONFIG_UNSUCCESSFUL", t);
            throw new ServiceException(CLASS, "1", t);
        }
    } // End startService()


    /**
     *  Reconfigures this Service. Resets service using new Configuration.
     *
     */
    public void reconfigureService() {
        // Resets from the previously applied document before applying a fresh clone from
        // m_context. Failures are only logged, and m_deploymentDescriptor already holds the new
        // document even if processing it fails.
        try {
            //reset service
            if ( m_deploymentDescriptor != null ) {
                resetServiceConfiguration(m_deploymentDescriptor);
            }
            //configure service
            m_deploymentDescriptor = m_context.cloneConfiguration().getDocument();
            processServiceConfiguration(m_deploymentDescriptor, false);

            m_logger.info("SERVICE_RECONFIG_SUCCESSFUL");
        } catch (Throwable t) {
            t.printStackTrace();
            m_logger.error("SERVICE_RECONFIG_UNSUCCESSFUL", t);
        }
    } // End reconfigureService()


    /**
     *  Gets called when the Container wants the Service to stop.
     *  <br>It should not block.
     *  @exception  ServiceException    A slightly more informative detail of error.
     *
     */
    public void stopService() throws ServiceException {
        // The connection manager is cleaned up first, while the transaction manager it was built
        // with is still held. Each field is nulled so a second call, as from destroyService, does
        // not release it again.
        if (m_connectionManager != null) {
            m_connectionManager.cleanup();
            m_connectionManager = null;
        }
        if (m_transactionManager != null) {
            m_context.releaseService(m_transactionManager);
            m_transactionManager = null;
        }
        if (m_appClassLoaderManager != null) {
            m_context.releaseService(m_appClassLoaderManager);
            m_appClassLoaderManager = null;
        }
        if (m_referenceResolver != null) {
            m_context.releaseService(m_referenceResolver);
            m_referenceResolver = null;
        }
    } // End stopService()

    /**
     *  Gets called when the Container wants the Service to be destroyed.
     *  Stops the Service and unregisters its MBean.
     *  <br>It should not block.
     *  @exception  ServiceException    A slightly more informative detail of error.
     *
     */
    public void destroyService() throws ServiceException {
        // Stops first so pools and acquired services are released before the MBean goes away.
        stopService();
        try {
            ObjectName name = createMBeanName(m_context.getFullName(), "as.connector");
            ((MBeanServer)m_context.getAgent()).unregisterMBean(name);
        }
        catch (Throwable t) {
          t.printStackTrace();
          //This should never really happen!!!
          m_logger.error("COULD_NOT_UNREGISTER_MBEAN", t);
        }
    } // End destroyService()


    /**
     *  None of the Mime Types apply.
     *  @return An array with one String object with the value of "application/octet-stream"
     */
    public String[] getDeployableMimeTypes() {
        String[] ret = new String[1];
        ret[0] = "application/octet-stream";
        return ret;
    } //End getDeployableMimeTypes()


    /**
     *  This method will deploy the embedded RAR Archives.
     *  @param descriptor A String representation of the ConnectorService deployment descriptor XML
     *  @return true if the deployment was successful
     */
    public boolean deployArchives(String descriptor) {
        // False when the descriptor could not be turned into a ConnectorServiceConfig or the
        // repository rejected one of its configurations; processServiceConfiguration absorbs its
        // other errors.
        boolean ret = Boolean.TRUE.booleanValue();
        m_logger.debug("DEPLOY", descriptor);
        try {
            processServiceConfiguration(new ConnectorServiceConfig(descriptor, true));
        } catch (Throwable de) {
            m_logger.error("J2EE_DEPLOYMENT_FAILED", descriptor, de);
            ret = Boolean.FALSE.booleanValue();
        }
        return ret;
    } //End deployArchives()


    /**
     *  This method will undeploy the RAR Archives specified in the descriptor.
     *  @param descriptor A String representation of the ConnectorService deployment descriptor XML
     *  @return true if the undeployment was successful
     */
    public boolean undeployArchives(String descriptor) {
        boolean ret = Boolean.TRUE.booleanValue();
        m_logger.debug("ENTER", "undeploy", descriptor);

        try {
            // Returns false for a descriptor that cannot be parsed, and for any exception out of
            // undeployConfig.
            undeployConfig(new ConnectorServiceConfig(descriptor, true));
        } catch (Throwable cce) {
               m_logger.error("INVALID_CONFIG_DOC", cce.toString());
            ret = Boolean.FALSE.booleanValue();
        }
        return ret;
    } //End undeployArchives()


    /**
     *  This method does the same thing as deployArchives()
     */
    public void deploy(String deploymentDescriptor, String[][] urls) {
            // Same as deployArchives, but the outcome is only logged.
            m_logger.debug("DEPLOY", deploymentDescriptor);
        try {
            processServiceConfiguration(new ConnectorServiceConfig(deploymentDescriptor, true));
        } catch (Throwable de) {
            m_logger.error("J2EE_DEPLOYMENT_FAILED", deploymentDescriptor, de);
        }
    } //End deploy()


    /**
     *  This method does the same thing as undeployArchives()
     */
    public void undeploy(String deploymentDescriptor) {
        m_logger.debug("ENTER", "undeploy", deploymentDescriptor);

        try {
            undeployConfig(new ConnectorServiceConfig(deploymentDescriptor, true));
        } catch (Throwable cce) {
            m_logger.error("INVALID_CONFIG_DOC", cce.toString());
        }
    } //End undeploy()


    /**
     * Needs a started service, since it reads the pool manager from m_connectionManager.
     * Configurations are removed before their adapters; a null config logs and throws.
     */
    public void undeployConfig(ConnectorServiceConfig newConfig) throws ConnectorConfigException {
        m_logger.debug("ENTER", "undeployundeployConfig", newConfig);

        if (newConfig != null) {
            PoolManager pm = m_connectionManager.getPoolManager();

            //ManagedConnection Factories installed by this undeployment
            Iterator configs = newConfig.getAllConfigurations();
            while (configs != null && configs.hasNext()) {
                ConnectorConfig config = (ConnectorConfig) configs.next();
                m_logger.debug("REMOVING_CONFIG", config);

                //Remove the Configuration from the repository
                config = m_configurationRepository.removeConfigurationByConfigName(config.getApplication(), config.getApplicationId(), config.getConfigName());
                if (config != null) {
                    m_logger.debug("REMOVING_CONFIG_MBEAN", config);
                    
                    //Remove the ModelMBean from JMX Agent & Store
                    removeManagedObject(new StringBuffer().append("config.").append(config.getConfigName()).toString(), "info");

                    m_logger.debug("REMOVING_CONFIG_POOL", config);
                    pm.removePoolForResource(config.getConnectionFactory());
                }
            } //The while loop

            // Unlike getAllConfigurations, this iterator is not null-checked.
            Iterator rars = newConfig.getConnectors();
            while (rars.hasNext()) {
                ResourceAdapterArchive archive = (ResourceAdapterArchive) rars.next();
                m_logger.debug("REMOVING_ADAPTER", archive);
                archive = m_configurationRepository.removeAdapter(archive.getName());
                m_logger.debug("REMOVEDDAPTER", archive);
            } //The while loop
        } //The null config doc if
        else {
            m_logger.error("INVALID_CONFIG_DOC", newConfig);
            throw new ConnectorConfigException("null config");
        }
    } //End undeployConfig()


    /**
     *  Process the service configuration and configure the ConnectorService with information from it.
     *  @param newConfig The service configuration Object
     */
    public void processServiceConfiguration(ConnectorServiceConfig newConfig) throws ConnectorConfigException {
        // A configuration the repository rejects is logged and passed on; any other error is only
        // logged. Items added before a failure stay in the repository. Adapters are registered
        // before configurations.
        m_logger.debug("ENTER", CLASS, "processServiceConfiguration");

        try {
            //Register all the RARs into the Configuration repository
            Iterator rars = newConfig.getConnectors();
            while (rars.hasNext()) {
                m_configurationRepository.addAdapter((ResourceAdapterArchive) rars.next());
            } //The while loop

            Iterator configs = newConfig.getAllConfigurations();
            while (configs != null && configs.hasNext()) {
                ConnectorConfig config = (ConnectorConfig) configs.next();
                m_configurationRepository.addConfiguration(config);
                // Registered as "config.<configName>" with type "info", the pair undeployConfig
                // removes. A duplicate config name fails JMX registration, which addManagedObject
                // only logs.
                addManagedObject(new StringBuffer().append("config.").append(config.getConfigName()).toString() , "info", new ConnectorConfigInfoBean(config, config.getConnectorJarFileName()));
            } //The while loop
        }
        catch (ConnectorConfigException cce) {
            m_logger.error("DEPLOYMENT_FAILED", newConfig, cce);
            throw cce;
        }
        catch (Throwable t) {
            t.printStackTrace();
            m_logger.error("DEPLOYMENT_FAILED", newConfig, t);
        }
    } // processServiceConfiguration()


    /**
     *  Process the Document and configure the ConnectorService with information from it.
     *  @param configDoc The service deployment descriptor Document Object
     *  @param processEmbeddedConfig a boolean specifying if the Archive referred to by
     *         the connector standard or resource-adpater-element should be unarchived
     *         and the standard deployment descriptor processed   
     */
    public void processServiceConfiguration(Document configDoc, boolean processEmbeddedConfig) throws ConnectorConfigException {
        // A null document is an error, but a document without a root element raises
        // EmptyConfigException, which startService treats as a warning.
        if (configDoc == null) {
            throw new ConnectorConfigException("null config doc");
        } else {
            Element element = configDoc.getDocumentElement();
            if (element == null) {
                //This is an EMPTY element!!!
                throw new EmptyConfigException("processServiceConfiguration");
            } else {
                try {
                    processServiceConfiguration(new ConnectorServiceConfig(configDoc, processEmbeddedConfig));
                } catch (ConnectorConfigException cce) {
                    // Rethrown unchanged so callers still see EmptyConfigException and other
                    // subtypes; other exceptions keep only their text.
                    throw cce;
                } catch (Exception rde) {
                    rde.printStackTrace();
                    throw new ConnectorConfigException(rde.toString());
                }
            } //The element is not null if
        } //The if configDoc is not null else
    }  //processServiceConfiguration()


    /**
     *  Determines whether the Resource Reference is supported or not.
     *  @param reference The Reference to the Resource, tells ConnectorService what to provide
     *  @return true if the Reference can be supported, false otherwise
     */
    public boolean isReferenceSupported(Reference reference) throws ResourceException {
        // A null reference throws, while a reference without "resource.name" just returns false.
        if (reference == null) {
            throw new ResourceException("Resource Reference is null!");
        } 

        RefAddr resName = reference.get("resource.name");
        if (resName != null) {
            // The content is cast directly, so a non-String address throws ClassCastException.
            String jndiName = (String) resName.getContent();
           // Defaulted as in getResource, so both look a reference up in the same namespace.
           String appName = getReferenceProperty(reference, "j2ee.application.name");
           if (appName == null) {
               appName = "HPAS_DEFAULT";
           }
           String appId = getReferenceProperty(reference, "j2ee.application.id");

            String factoryType = m_configurationRepository.getResourceFactoryType(appName, appId, jndiName);

            if (factoryType == null) {
                return false;
            } else {
                // The reference class must equal the configured factory type exactly.
                return factoryType.equals(reference.getClassName());
            } //The if-else
        } //The resName!=null if
        else {
            //resName == null
            return false;
        } //The if-else
    } //isReferenceSupported()


    /**
    * Notify that a Configuration has been added
    * @param config The Configuration Object
    */
    public void configurationAdded(ConnectorConfig config) {
        m_logger.debug("ENTER", "configurationAdded", config);
        // Pools are keyed by the configuration's connection factory. Without a pool manager
        // nothing happens; failures are logged, not passed back to the repository.
        PoolManager pm = m_connectionManager.getPoolManager();

        if (pm != null) {
            try {
                pm.addPoolForResource(config.getConnectionFactory(), config);
            } catch (Exception e) {
                m_logger.error("ADD_POOL_FAILED", e);
            } //catch blockend
        } //The if getPool
    } //configurationAdded()


    /**
    * Notify that a Configuration has been removed
    * @param config The Configuration Object
    */
    public void configurationRemoved(ConnectorConfig config) {
        m_logger.debug("ENTER", "configurationRemoved", config);

        PoolManager pm = m_connectionManager.getPoolManager();

        if (pm != null) {
            try {
                pm.removePoolForResource(config.getConnectionFactory());
            } catch (Exception e) {
                m_logger.error("REMOVE_POOL_FAILED", e);
            } //catch blockend
        } //The if getPool
    } //configurationRemoved()


    /**
     * Resets Service using new Configuration information.
     * 
     *  @param configuration    The new service configuration information.
     *  @exception ResourceDeploymentException A slightly more informative detail of error.
     */
    public void resetServiceConfiguration(Document configuration) throws ResourceDeploymentException {
        //Not implemented, this does nothing
    }


    /**
     *  Getts the JNDI Resource, Connection Factory. Used for JCA
     *  @param ref The a Reference to the resource to get
     *  @return The desired Resource, Connection Factory if succesful and null otherwise if unsuccesful
     */
    public Object getResource(Reference ref) {
        return getResource(ref, null);
    }


    /**
     *  Getts the JNDI Resource, Connection Factory. Used for JCA
     *  @param reference The a Reference to the resource to get
     *  @param ctx The Context
     *  @return The desired Resource, Connection Factory if succesful and null otherwise if unsuccesful
     */
    public Object getResource(Reference reference, Context ctx) {
        // A connection factory is initialised only on the first request for a configuration, using
        // that reference's authorisation and sharing values; later references with other values
        // reuse the first result.
        Object resource = null;

        long startTime = System.currentTimeMillis();
        m_numOfRequests++;

        if (reference != null) {
            String resourceName = getReferenceProperty(reference, "resource.name");
            if (resourceName != null) {
                String appName = getReferenceProperty(reference, "j2ee.application.name");
                //Fall back to the default application name
                if (appName == null) {
                    // References without an application name are looked up under the default
                    // application name.
                    appName = "HPAS_DEFAULT";
                }

                m_logger.debug(APPLICATION_NAME, appName);
                String appId = getReferenceProperty(reference, "j2ee.application.id");
                m_logger.debug(APPLICATION_ID, appId);

                String resourceClass = reference.getClassName();
                m_logger.info("GET_RESOURCE_REQUEST", resourceName, resourceClass, appName, appId);

                try {
                    ConnectorConfig config = m_configurationRepository.findConfiguration(appName, appId, resourceName, resourceClass);

                    //Try again for CTS 1.2...
                    if (config == null && m_cts12Compatible) {
                        m_logger.debug("CTS_1_2_APPNAME", appName);
                        config = m_configurationRepository.findConfiguration("HPAS_DEFAULT", null, resourceName, resourceClass);
                    }

                    if (config != null) {
                      if (config.getConnectionFactory() == null) {

                        //check authorization type specified in reference and 
                        //initialize Configuration accordingly
                        boolean containerManagedAuth = getAuthTypeFromReference(reference);

                        //get ResourceSharing flag from reference
                        boolean sharingEnabled = getSharingEnabledFromReference(reference);

                        m_configurationRepository.initializeRuntimeConfig(config, containerManagedAuth, sharingEnabled);
                      }
                      ManagedConnectionFactory factory = config.getConnectionFactory();
                      // Passing m_connectionManager routes connections from this factory through
                      // its pools.
                      resource = factory.createConnectionFactory(m_connectionManager);
                    }
                    else {
                      //There was no config for the connection factory
                      m_logger.error("COULD_NOT_GET_RESOURCE", reference);
                    }

                } catch (Throwable t) {
                    m_logger.error("COULD_NOT_GET_RESOURCE", reference, t);
                    t.printStackTrace();
                } finally {
                    // Runs only for references with a resource name. Calls of 10, 20 and 0 ms give
                    // a total of 30 and an average of 10.
                    long stopTime = System.currentTimeMillis();
                    m_totalRequestElapsTime += (stopTime - startTime);
                    m_averageRequestElapsTime = m_totalRequestElapsTime/m_numOfRequests;
                }
            } //The name != null if
            else {
                //i.e. if name == null
                m_logger.error("NULL_REF_NAME");
            } //if-else
        } //reference null if
        else {
            //i.e. reference == null
            m_logger.error("NULL_REFERENCE");
        } //if-else
        return resource;
    }

    /**
     * Sharing defaults to true. Only the exact value "Unshareable" turns it off; any other value
     * except "Shareable" is logged as an error and still treated as shareable.
     */
    private boolean getSharingEnabledFromReference(Reference reference) {
      boolean ret = true;

      RefAddr refAdd = reference.get("resource.share");
      if (refAdd != null) {
        String resShare = (String) refAdd.getContent();
        m_logger.debug(RESOURCE_SHARE, reference, resShare);
        if (resShare.equals("Unshareable")) {
          ret = false;
        }
        else if (!resShare.equals("Shareable")) {
          m_logger.error(RESOURCE_SHARE_ERROR, resShare);      
        }
      }
      else {
        m_logger.debug(RESOURCE_SHARE_NOT_FOUND);      
      }
      return ret;
    }

    public int getNumOfRequests() {
        return m_numOfRequests;
    }

    public long getAverageRequestElapsTime() {
        return m_averageRequestElapsTime;
    }

    /**
     * Creates a javax.management.ObjectName from the input Strings.
     * @param name The localName of the ObjectName
     * @param type The Type of the ObjectName
     * @return  A new ObjectName
     * @exception MalformedObjectNameException
     */
    protected ObjectName createMBeanName(String name, String type) throws MalformedObjectNameException {
        String theType = type;

        if (theType == null) {
            // A null type falls back to a default type.
            theType = "connector.object.info";
        }

        Hashtable table = new Hashtable();
        table.put("name", name);
        table.put("type", theType);

        // The name is passed both as the local name and in the key table.
        return ExtendedModelMBean.createName(
            m_context.getKernel().getEmbeddorName(),
            name, theType, table);
    } // End createMBeanName()


    /**
     *  Adds a Managed Object to the JMX Agent and the Local Store
     *  @param name The local name the 
     *  @param type The ModelMBean Type
     *  @param beanReference The ModelMBean Object
     */
    public void addManagedObject(String name, String type, Object beanReference) {
        try {
            // For context full name "svc", name "config.ds1" and type "info" this gives name
            // "svc.config.ds1" and type "as.connector.info". removeManagedObject must build it the
            // same way.
            ObjectName fullName = createMBeanName(new StringBuffer().append(m_context.getFullName()).append(".").append(name).toString(), new StringBuffer().append("as.connector.").append(type).toString());
            // Registration failures are only logged; the caller's configuration stays in the
            // repository without an MBean.
            ExtendedModelMBean mbean = new ExtendedModelMBean(beanReference);
            ((MBeanServer)m_context.getAgent()).registerMBean(mbean, fullName);
            m_logger.info("ADDING_MBEAN", fullName);
        }
        catch (Throwable t) {
          //This should never really happen!!!
          m_logger.error("COULD_NOT_CREATE_MBEAN", t);
        }
    }


    /**
     *  Removes a Managed Object from the JMX Agent and the Local Store
     *  @param name The local name the 
     *  @param type The ModelMBean Type
     */
    public void removeManagedObject(String name, String type) {
        try {
            ObjectName fullName = createMBeanName(new StringBuffer().append(m_context.getFullName()).append(".").append(name).toString(), new StringBuffer().append("as.connector.").append(type).toString());
            ((MBeanServer)m_context.getAgent()).unregisterMBean(fullName);
        }
        catch (Throwable t) {
          t.printStackTrace();
          //This should never really happen!!!
          m_logger.error("COULD_NOT_UNREGISTER_MBEAN", t);
        }
    }


    /**
     * Returns null when the reference is null, the address is missing or not a StringRefAddr, or
     * reading it throws.
     */
    private String getReferenceProperty(Reference ref, String propName) {
        String ret = null;
        try { 
          if (ref != null) {
            RefAddr addr = ref.get(propName);
            if (addr != null && addr instanceof StringRefAddr) {
              ret = (String) addr.getContent();
            }
          } 
        } catch (Throwable e) {
            e.printStackTrace();
        } //catch end

        return ret;
    } // getReferenceProperty

    /**
     * Only "Container" yields container-managed authorisation. "Application", null and any other
     * value yield false; the last two are also logged as errors.
     */
    private boolean getAuthTypeFromReference(Reference reference) {
        boolean ret;
        String resAuth = getReferenceProperty(reference, "resource.authorization");
        m_logger.debug(RESOURCE_AUTH, reference, resAuth);

        if (resAuth != null && resAuth.equals(AUTH_CONTAINER_MANAGED)) {
          ret = true;
        }
        else if (resAuth != null && resAuth.equals(AUTH_APPLICATION_MANAGED)) {
          ret = false;
        }
        else {
          m_logger.error(RESOURCE_AUTH_ERROR, resAuth);
          ret = false;
        }

        return ret;
    }
}
