package com.hp.mwlabs.j2ee.resource.connector.repository;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * This class represents the full configuration of a connector service
 */
public class ConnectorServiceConfig
implements XMLConfigurationTags
{
    public static final Logger m_logger = LogChannelFactory.getChannel().getLogger();

    /*
     * default values for various config items
     */
    public static final int MAX_CHECKOUT_TIME_DEFAULT = -1;         // no limit on checkout time
    public static final int MIN_POOL_SIZE_DEFAULT = 0;              // no minimum pool size
    public static final int MAX_POOL_SIZE_DEFAULT = -1;             // no maximum pool size
    public static final String RESOURCE_DEFINITION_TYPE_DEFAULT =   // the default resource definition class name
        com.hp.mwlabs.j2ee.resource.connector.pool2.ConnectorResourceDef.class.getName();
    public static final String POOL_CLASS_DEFAULT =                 // the default pool class name
        com.hp.mwlabs.j2ee.resource.connector.pool2.BasicConnectionPool.class.getName();
    public static final String CONFIG_FACTORY_DEFAULT = "ConnectorConfigFactoryDefault"; // the default factory class name

    /*
     * the location of the local adapter descriptors
     */
    public static final String DESCRIPTOR_PACKAGE =
        "com/hp/mwlabs/j2ee/resource/connector/adapter/descriptors";

    /*
     * loggable message id's
     */
    public static final String ADDING_INTERNAL_ADAPTER = "ADDING_INTERNAL_ADAPTER";
    public static final String INTERNAL_ADAPTER_NOT_FOUND = "INTERNAL_ADAPTER_NOT_FOUND";
    public static final String INTERNAL_ADAPTER_NOT_AVAILABLE = "INTERNAL_ADAPTER_NOT_AVAILABLE";

    /*
     * local connector information
     */
    // this is a global repository of the internal connectors found in the descriptor files
    private static HashMap m_internalConnectors = new HashMap();

    static {

        // initialize the static map of local connectors.
        String[] adapterNames = {
            "hp-jdbc-notx",
            "hp-jdbc-tx",
            "hp-jdbc-xa"
        };

        // The map must exist before this block runs, which holds because it is declared above.
        // Each adapter is handled on its own: a missing or broken descriptor is logged and
        // skipped, and the map keeps only the adapters that loaded.
        for(int i=0; i<adapterNames.length; i++) {

            StringBuffer buf = new StringBuffer();
            buf.append(DESCRIPTOR_PACKAGE);
            buf.append("/");
            buf.append(adapterNames[i]);
            buf.append(".xml");
            // For "hp-jdbc-tx" this yields
            // "com/hp/mwlabs/j2ee/resource/connector/adapter/descriptors/hp-jdbc-tx.xml".
            // ClassLoader.getResource expects names without a leading slash.
            String resourceName = buf.toString();

            try {
                // The descriptor is looked up through the loader of this class, so the descriptors
                // must be visible on that loader's classpath.
                URL ddURL = ConnectorServiceConfig.class.getClassLoader().getResource(resourceName);

                if(ddURL != null) {
                    ResourceAdapterArchive archive = new ResourceAdapterArchive(ddURL);
                    archive.setName(adapterNames[i]);
                    archive.setLocalArchiveLocation(new File("."));
                    m_logger.debug(ADDING_INTERNAL_ADAPTER, adapterNames[i], archive.toString());
                    // Keys are the short adapter names, which are what fillInConnectorInfo falls
                    // back to when a name is not declared locally.
                    m_internalConnectors.put(adapterNames[i], archive);
                } else {
                    m_logger.error(INTERNAL_ADAPTER_NOT_FOUND, adapterNames[i], resourceName);
                }
            } catch(Exception e) {
                // Any failure while building the archive lands here. That includes a null class
                // loader, which causes a NullPointerException on the call above. Only the adapter
                // name is logged, not the cause.
                m_logger.error(INTERNAL_ADAPTER_NOT_AVAILABLE, adapterNames[i]);
            }
        }

    }


    /**
     * iterate all of the internal connector names
     */
    public static Iterator internalConnectorNames() {
        // The map is filled only by the static block, so this always sees the same set of
        // adapters.
        return m_internalConnectors.keySet().iterator();
    }

    /**
     * find a specific "internal" connector definition by looking
     * up its name
     */
    public static ResourceAdapterArchive
    findInternalConnectorByName(String cName) {
        // This returns null for an unknown name or for an adapter whose descriptor failed to load.
        return (ResourceAdapterArchive)m_internalConnectors.get(cName);
    }

    /*
     * the service defaults
     */
    private ServiceDefaults m_defaults;

    /*
     * connectors are kept in a map
     * indexed by the connector name
     */
    private HashMap m_connectors;

    /*
     * configurations are kept in a map
     * indexed by the config name
     */
    private HashMap m_configs;

    /* the globally scoped name of the connector this config applies to
     * initially null, set and reset to null again during the
     * processing of the descriptor
     */
    private String m_globalConnectorName;

    /*
     * create an empty config
     */
    public ConnectorServiceConfig()
    {
    }

    /*
     * Create an empty config then populate it from a file.
     */
    public ConnectorServiceConfig(File configFile, boolean processEmbedded)
    throws ConnectorConfigException
    {
        try
        {
            Document configDoc = DomUtils.parseDocument(configFile);
            // A null archive means nothing is pre-registered; every connector must be declared in
            // the document.
            init(null, configDoc, processEmbedded);
        }
        catch (SAXException se)
        {
            throw new ConnectorConfigException(
                        "Error creating connector service config : " + se.toString());
        }
        catch (IOException ioe)
        {
            throw new ConnectorConfigException(
                        "Error creating connector service config : " + ioe.toString());
        }
        catch (ParserConfigurationException pce)
        {
            throw new ConnectorConfigException(
                        "Error creating connector service config : " + pce.toString());
        }
    }


    public ConnectorServiceConfig(String configAsString, boolean processEmbedded)
    throws ConnectorConfigException
    {
        this(null, configAsString, processEmbedded);
    }

    /*
     * Create a ConnectorServiceConfig from a raw XML string
     */
    public ConnectorServiceConfig(
                ResourceAdapterArchive archive,
                String configAsString,
                boolean processEmbedded)
    throws ConnectorConfigException
    {
        try
        {
            Document configDoc = DomUtils.parseString(configAsString);
            init(archive, configDoc, processEmbedded);
        }
        catch (SAXException se)
        {
            throw new ConnectorConfigException(
                        "Error creating connector service config : " + se.toString());
        }
        catch (IOException ioe)
        {
            throw new ConnectorConfigException(
                        "Error creating connector service config : " + ioe.toString());
        }
        catch (ParserConfigurationException pce)
        {
            throw new ConnectorConfigException(
                        "Error creating connector service config : " + pce.toString());
        }
    }

    /*
     * Create a ConnectorServiceConfig from a parsed xml document
     */
    public ConnectorServiceConfig(Document configDoc, boolean processEmbedded)
    throws ConnectorConfigException
    {
        init(null, configDoc, processEmbedded);
    }

    public void init(
                ResourceAdapterArchive connector,
                Document configDoc,
                boolean processEmbedded)
    throws ConnectorConfigException
    {
        // Each init starts from empty maps, so calling init again discards connectors and configs
        // from an earlier call.
        m_connectors = new HashMap();
        m_configs = new HashMap();

        m_logger.debug("CREATING_SERVICE_CONFIG", connector, new Boolean(processEmbedded));

        // add in the ra.xml embedded in the connector
        if (connector != null)
        {
            // The archive is registered before the document's declarations. A connector element
            // with the same name therefore fails as a duplicate.
            addConnector(connector);
        }

        // process the connector configurations
        if (configDoc != null)
        {
            createServiceDefaults(configDoc);
            createConnectorDeclarations(configDoc);

            // process the configurations embedded in the ra.xml
            // do this *after* we declare the connectors above so that
            // we won't hit connector refs ahead of the declaration
            if (processEmbedded)
            {
                processEmbeddedConfigurations();
            }

            // This runs after the embedded configurations. When a config name appears in both
            // places, it is the document's entry that is rejected as a duplicate.
            createConnectorConfigs(configDoc, null); // use configured connector names
        }
        else
        {
            throw new ConnectorConfigException("null config doc");
        }
    }

    // spin through all of the configured connectors,
    // if the connector desriptor contains a valid set of configurations
    // from the proprietary setion, extract the configurations and
    // do a createConnectorConfig on them. the chief difference here
    // is that the connector name for the config is supplied from the
    // connector definition rather than the tainted string in the
    // input source
    protected void
    processEmbeddedConfigurations()
    throws ConnectorConfigException
    {
        m_logger.debug("PROCESSING_EMBEDDED");

        // Only m_configs changes inside this loop, so iterating over m_connectors is not
        // disturbed. Archives without a proprietary descriptor are skipped.
        for(Iterator rars = getConnectors(); rars.hasNext(); )
        {
            ResourceAdapterArchive archive = (ResourceAdapterArchive)rars.next();
            String proprietaryDescriptor = archive.getProprietaryDescriptor();

            if(proprietaryDescriptor != null)
            {
                String connectorName = archive.getName();
                m_logger.debug("PROP_DESCR_PROCESS", connectorName, archive.getDeploymentURL());

                try
                {
                    Document embeddedDoc = DomUtils.parseString(proprietaryDescriptor);
                    // The archive's own name is forced onto every configuration and datasource in
                    // its descriptor.
                    createConnectorConfigs(embeddedDoc, connectorName);
                }
                catch(Exception e)
                {
                    m_logger.error("INVALID_EMBED_CFG", connectorName, e);
                    // One bad embedded descriptor aborts the whole init, and later archives are
                    // not processed.
                    throw new ConnectorConfigException(
                        ResourceManager.formatString(
                            getClass().getName(),
                            "INVALID_EMBED_CFG",
                            connectorName,
                            e));
                }
            }
        }
    }

    /**
     * get the default config parameters
     */
    public ServiceDefaults getDefaults()
    {
        // This is null when the document had no service-defaults element.
        return m_defaults;
    }

    /*
     * get an iterator for all of the configurations
     */
    public Iterator getAllConfigurations()
    {
        return m_configs.values().iterator();
    }

    /*
     * get the named configuration
     */
    public ConnectorConfig getConfiguration(String name)
    {
        return (ConnectorConfig)m_configs.get(name);

    }
    /*
     * get a new iterator that spans only the configurations
     * for data sources.
     */
    public Iterator getDataSourceConfigurations()
    {
        // Each call returns a fresh iterator over the configs held at that moment.
        return new DataSourceIterator();
    }

    /**
     * add a new config into the map
     *
     * @exception ConnectorConfigException thrown if the config is already
     * in the map. A config name must be unique in the repository.
     */
    public void addConfig(ConnectorConfig config)
    throws ConnectorConfigException
    {
        String configName = config.getConfigName();

        // The config name is the key for both configuration and datasource entries, so a
        // datasource and a configuration cannot share a name.
        if(!m_configs.containsKey(configName))
        {
            m_configs.put(config.getConfigName(), config);
        }
        else
        {
            throw new ConnectorConfigException("Duplicate config name : " + configName);
        }
    }

    /**
     * iterate over all connectors added to the repository
     */
    public Iterator getConnectors()
    {
        return m_connectors.values().iterator();
    }

    /**
     * declare a connector to the repository
     *
     * @exception ConnectorConfigException thrown if the connector has already
     * been set. Connector names must be unique within the repository. It is the responsibility
     * of the admin to insure the uniqueness of the potentially multiple sources of connector
     * declarations.
     */
    public void
    addConnector(ResourceAdapterArchive archive)
    throws ConnectorConfigException
    {
        String connectorName = archive.getName();
        m_logger.debug("ADDING_CONNECTOR", connectorName);

        // The first connector registered under a name is kept. A later one is logged and rejected,
        // and this includes the archive passed to init.
        if(!m_connectors.containsKey(connectorName))
        {
            m_connectors.put(connectorName, archive);
        }
        else
        {
            m_logger.error("DUP_ADAPTER", connectorName);
            throw new ConnectorConfigException("Duplicate connector name : " +  connectorName);
        }
    }
    /**
     * create the service defaults from the input source
     */
    protected void
    createServiceDefaults(Document configDoc)
    throws ConnectorConfigException, InvalidConfigSourceException
    {
        m_logger.debug("SETTING_DEFAULTS");

        ServiceDefaults defaults = null;
        NodeList nl = configDoc.getElementsByTagName(SERVICE_DEFAULTS);

        // getElementsByTagName searches the whole document, but only the first service-defaults
        // element is used.
        if (nl.getLength() > 0)
        {
            Element configEle = (Element)nl.item(0);
            defaults = new ServiceDefaults();
            processPoolConfig(configEle, defaults);
        }

        m_defaults = defaults;
    }

    /*
     * create all of the connector declarations from the input source.
     * these are placed into the map
     */
    protected void createConnectorDeclarations(Document configuration)
    throws ConnectorConfigException, InvalidConfigSourceException
    {
        // pull out connector declarations
        NodeList configList = configuration.getElementsByTagName(CONNECTOR);
        Element element;

        // Declarations are added in document order. The first duplicate name stops processing, but
        // connectors added before it stay registered.
        for (int j = 0; j < configList.getLength(); j++)
        {
            element = (Element)configList.item(j);
            createConnectorDeclaration(element);
        }
    }

    /*
     * create all of the connector configurations present in an input source
     * and add them to the map. these are either the config or datasource tags.
     * if the connectorName is given, it is used as the connector name the
     * configuration applies to, overriding any connectorName that is in
     * the the config. if no connector name is given, there must at least
     * be a declared connector found in the input source.
     */
    protected void createConnectorConfigs(Document configuration, String connectorNameOverride)
    throws InvalidConfigSourceException, ConnectorConfigException
    {
        m_logger.debug("CREATING_CONFIGS", connectorNameOverride);

        NodeList configList = configuration.getElementsByTagName(CONFIGURATION);
        Element element;
        ConnectorConfig config;

        for (int j = 0; j < configList.getLength(); j++)
        {
            // processConnectorConfig reads this field instead of taking a parameter. It is set
            // only around createConnectorConfig and cleared before fillInConnectorInfo runs.
            m_globalConnectorName = connectorNameOverride;
            element = (Element)configList.item(j);
            config = createConnectorConfig(element);
            m_globalConnectorName = null;
            // This must run before addConfig. An unknown connector name throws here, so the config
            // is never stored.
            fillInConnectorInfo(config);

            addConfig(config);
        }

        m_logger.debug("CREATING_DATASOURCES", connectorNameOverride);

        configList = configuration.getElementsByTagName(DATASOURCE);

        for (int k = 0; k < configList.getLength(); k++)
        {
            element = (Element)configList.item(k);
            // Datasource parsing does not read m_globalConnectorName. Any override is applied
            // afterwards and replaces the datasource-type value.
            config = createConnectorConfig(element);

            if(connectorNameOverride != null)
            {
                config.setConnectorName(connectorNameOverride);
            }

            fillInConnectorInfo(config);
            addConfig(config);
        }
    }

    /*
     * create a connector declaration from the configuration
     */
    protected void createConnectorDeclaration(Element configEle)
        throws ConnectorConfigException
    {
        /*
         * the originalDeploymentUrl will be converted to a URL.
         * this maybe have been a file specified w/o the file: prefix.
         * for this reason we cannot save it and use it as the name.
         */
        String originalDeploymentURL = getXmlProperty(configEle, CODESOURCE);

        // Without a name attribute or element, the codesource string itself becomes the connector
        // name.
        String connectorName =
            getXmlProperty(configEle, NAME, originalDeploymentURL);

        String displayName =
            getXmlProperty(configEle, DISPLAY_NAME,
                           (connectorName != null) ? connectorName : originalDeploymentURL);
        String archiveType = getXmlProperty(configEle, TYPE, "RAR");
        String application = getXmlProperty(configEle, APPLICATION_NAME, "HPAS_DEFAULT");
        String applicationId = getXmlProperty(configEle, APPLICATION_ID, null);

        m_logger.debug("NEW_CONNECTOR_DECL",
                       connectorName, displayName, archiveType, application, applicationId);

        try
        {
            // The codesource is tried as a URL first. A plain path such as "lib/my.rar" has no
            // protocol, so the URL constructor throws, and the fallback below turns it into a
            // file: URL resolved against the working directory.
            addConnector(
                new ResourceAdapterArchive(
                    connectorName,
                    displayName,
                    new URL(originalDeploymentURL),
                    archiveType,
                    application,
                    applicationId));
        }
        catch(MalformedURLException mfe)
        {
            try {
                addConnector(
                    new ResourceAdapterArchive(
                        connectorName,
                        displayName,
                        new File(originalDeploymentURL).toURL(),
                        archiveType,
                        application,
                        applicationId));
            } catch(MalformedURLException mfe2) {
                throw new ConnectorConfigException(
                    "The configuration URL " + originalDeploymentURL
                    + " is not a valid URL or file name: "
                    + mfe2.toString());
            }
        }
    }

    /*
     * create single connector config from a configuration or datasource node
     */
    protected ConnectorConfig
    createConnectorConfig(Element configElement)
    throws ConnectorConfigException, InvalidConfigSourceException
    {
        ConnectorConfig config = new ConnectorConfig();

        // Type-specific parsing comes first because it sets the config name that the later steps
        // log.
        if (configElement.getNodeName().equals(CONFIGURATION))
        {
            processConnectorConfig(configElement, config);
        }
        else if(configElement.getNodeName().equals(DATASOURCE))
        {
            processDataSourceConfig(configElement, config);
        }
        else
        {
            throw new ConnectorConfigException(
                "Invalid config element name : " + configElement.getNodeName());
        }

        processCommonResourceConfig(configElement, config);
        // Pool settings come from this element only, not from the service defaults. Absent values
        // take the class constants.
        processPoolConfig(configElement, config);

        m_logger.debug("CONFIG_CREATED", config.getConfigName());

        return config;
    }

    /*
     * fill in the additional config information from the connector
     */
    protected void
    fillInConnectorInfo(ConnectorConfig config)
    throws ConnectorConfigException
    {
        String connectorName = config.getConnectorName();
        ResourceAdapterArchive connector =
            (ResourceAdapterArchive)m_connectors.get(connectorName);

        // Connectors declared to this instance take precedence over internal adapters of the same
        // name.
        if(connector == null)
        {
            connector = (ResourceAdapterArchive)m_internalConnectors.get(connectorName);
        }

        if(connector != null)
        {
            config.setConnectorDD(connector.getDeploymentDescriptor());

            // An application set on the config itself is kept. Only a null or empty one is taken
            // from the connector.
            if((config.getApplication() == null) || (config.getApplication().length() == 0))
            {
                String app = connector.getApplication();
                String appId = connector.getApplicationId();

                m_logger.debug("SET_CONFIG_APP_CONN", config.getConfigName(), app, appId);

                if(app == null)
                {
                    app = "HPAS_DEFAULT";
                }

                config.setApplication(app);
                config.setApplicationId(appId);
            }
        }
        else
        {
            m_logger.error("NO_CONNECTOR_REGISTERED", config.getConfigName(), connectorName);
            throw new ConnectorConfigException("No connector with name " + connectorName);
        }
    }

    /*
     * extract the pool configuration into the given config
     */
    protected void processPoolConfig(
        Element configEle,
        PoolConfig config)
    {
        config.setPoolClassName(
                getXmlProperty(
                configEle, POOL_CLASSNAME, POOL_CLASS_DEFAULT));

        config.setResourceDefClassName(
                getXmlProperty(configEle, RESOURCE_DEFINITION_CLASSNAME,
                RESOURCE_DEFINITION_TYPE_DEFAULT));

        // toInteger falls back to the default on absent or malformed text. For example, null,
        // "abc" or " 500 " all give -1, because parseInt rejects surrounding spaces.
        config.setMaxAcquireTime(
                toInteger(getXmlProperty(configEle, MAX_ACQUIRE_TIME_MILLIS),
                MAX_CHECKOUT_TIME_DEFAULT));

        config.setMinPoolSize(
                toInteger(getXmlProperty(configEle, MIN_POOL_SIZE),
                MIN_POOL_SIZE_DEFAULT));

        config.setMaxPoolSize(
                toInteger(getXmlProperty(configEle, MAX_POOL_SIZE),
                MAX_POOL_SIZE_DEFAULT));
    }

    /*
     * process the common connection request info
     */
    protected void processCommonResourceConfig(Element configElement, ConnectorConfig config)
    throws ConnectorConfigException
    {
        config.setApplication(getXmlProperty(configElement, APPLICATION_NAME));
        config.setApplicationId(getXmlProperty(configElement, APPLICATION_ID));
        config.setDebugLevel(getXmlProperty(configElement, DEBUG_LEVEL));

        m_logger.debug("SET_CONFIG_APP", config.getConfigName(),
                       config.getApplication(), config.getApplicationId());

        // pull out the advertised JNDI name
        NodeList nl = configElement.getElementsByTagName(ADVERTISED_NAME);
        String property;

        if(nl != null)
        {
            int len = nl.getLength();

            // getElementsByTagName searches all descendants, and each non-empty name is added to
            // the configuration's names; the first in document order is its primary JNDI name.
            for(int i=0; i<len; i++)
            {
                Node node = nl.item(i);

                if(node != null)
                {
                    property = DomUtils.getNodeText(node);

                    if(property != null && property.length() > 0)
                    {
                        m_logger.debug("JNDI_NAME", config.getConfigName(), property);
			config.setJndiName(property.trim());
                    }
                }
            }
        }

        // pull out the username and password
        NodeList propertyList = configElement.getElementsByTagName(CONTAINER_MANAGED_SECURITY);

        // Only the first container-managed-security element is read.
        if (propertyList.getLength() > 0)
        {
            Element propertyElement = (Element)propertyList.item(0);

            property = getXmlProperty(propertyElement, FORCE_CONTAINER_MANAGED);
            // Any value other than "true", in any letter case, or an absent value means not
            // forced.
            config.setContainerManagedAuthForced(property != null && property.equalsIgnoreCase("true"));

            String user = getXmlProperty(propertyElement, USERNAME);
            String password = getXmlProperty(propertyElement, PASSWORD);
            // the password itself is never written to the log
            m_logger.debug("CONTAINER_MANAGED_SECURITY", user, "****");
            config.setAuthInfo(new String[] {user, password});

        }
    }

    /*
     * process a data source element into a DS config
     */
    protected void
    processDataSourceConfig(Element configElement, ConnectorConfig config)
    throws ConnectorConfigException
    {
        String property;

        config.setIsDataSource(true);

        // the connector-name in a <configuration> block will be the
        // non-hp ConnectorName  eg "<connector-name>dataDirectConnector</connector-name>"
        // and not resource-adapter-all-name in the ra.xml

        // get the ra name from the  <datasource-type> in a <datasource> block
        config.setConnectorName(getRequiredXmlProperty(configElement, DATASOURCE_TYPE));

        // find the datasource name in the <datasource-name> in a <datasource> block
        config.setConfigName(getRequiredXmlProperty(configElement, DATASOURCE_NAME));

        // add the property to ConnectorMCFProperty list
        if((property = getXmlProperty(configElement, DRIVER)) != null) {
            config.setProperty("DriverClassName",property);
        }

        // add the property to ConnectorMCFProperty list
        if((property = getXmlProperty(configElement, CONNECTION_URL)) != null) {
            config.setProperty("ConnectionURL",property);
        }

        // add the property to ConnectorMCFProperty list
        if((property = getXmlProperty(configElement, VENDOR_DATASOURCE_CLASS)) != null) {
            config.setProperty("DataSourceClass",property);
        }

        // add the property to ConnectorMCFProperty list
        if((property = getXmlProperty(configElement, VENDOR_DATASOURCE_FACTORY)) != null) {
            config.setProperty("DataSourceFactoryClass",property);
        }
        // find the properties for the driver
        NodeList ns = configElement.getElementsByTagName(VENDOR_DATASOURCE_PROPERTY);
        // Name/value pairs accumulate into one comma-joined string. For example, (user, sa) and
        // (port, 1433) give "user,sa,port,1433", and a missing value gives "user,". Entries
        // without a name are skipped.
        for(int i =0 ; i < ns.getLength(); i++)
        {
            // get the property name/ value pairs
            property = getXmlProperty((Element)ns.item(i), NAME);
            if(property !=  null) {
                String dataSourceProperty = config.hasProperty("DataSourceProperty")
                ? config.getProperty("DataSourceProperty") + "," + property
                : property;
                dataSourceProperty +=  "," + getXmlProperty((Element)ns.item(i), VALUE, "");
                config.setProperty("DataSourceProperty", dataSourceProperty);
            }
        }
    }

    /*
     * process a connector element into a connector config
     */
    protected void
    processConnectorConfig(Element configElement, ConnectorConfig config)
    throws ConnectorConfigException
    {
        // pull out the configuration name
        String property = getXmlProperty(configElement, CONFIGURATION_NAME);

        if(property != null)
        {
            config.setConfigName(property);

            // check for a globally set connector name
            // if it is null use the "non-hp" ConnectorName from <configuration>
            property = m_globalConnectorName;

            // A connector name supplied by createConnectorConfigs takes precedence over
            // connector-name in the element.
            if(property == null)
            {
                // pull out the connector name from < configuration >
                property = getXmlProperty(configElement, CONNECTOR_NAME);
            }

            if(property != null)
            {
                config.setConnectorName(property);

                // pull out the managed connection factory properties
                NodeList propertyList = configElement.getElementsByTagName(CONFIG_PROPERTY);

                for (int k = 0; k < propertyList.getLength(); k++)
                {
                    Element propertyElement = (Element)propertyList.item(k);
                    property = getXmlProperty(propertyElement, NAME);
                    String propertyValue = getXmlProperty(propertyElement, VALUE);

                    m_logger.debug("FACTORY_PROPERTY", config.getConfigName(), property, propertyValue);

                    config.setProperty(property, propertyValue);
                }
            }
            else
            {
                throw new ConnectorConfigException(
                    "Configuration does not contain a connector name");
            }
        }
        else
        {
            throw new ConnectorConfigException(
                "Configuration does not contain a config-name");
        }
    }

    /**
     * safely extract a single singleton value from a tag
     */
    private static String
    getXmlProperty(Element parent, String propName)
    {
        return getXmlProperty(parent, propName, null);
    }

    /**
     * safely extract a single singleton value from a tag,
     * looking first at the attributes and then at the child elements
     */
    private static String
    getXmlProperty(Element parent, String propName, String dflt)
    {
        String value = dflt;

        if((parent != null) && (propName != null))
        {

            // An attribute wins over a child element of the same name. A present but empty
            // attribute returns "" instead of the default. Only direct children are searched, and
            // the first match is used.
            if (parent.hasAttribute(propName))
            {
                value = parent.getAttribute(propName);
            }
            else
            {
                for (Node n = parent.getFirstChild(); n!=null; n = n.getNextSibling())
                {
                    if (n.getNodeType()==Node.ELEMENT_NODE && n.getNodeName().equals(propName))
                    {
                        value = DomUtils.getNodeText(n);
                        break;
                    }
                }
            }
        }

        // password values are masked in the log
        m_logger.debug("getXmlProperty", propName, dflt, PASSWORD.equals(propName) ? "****" : value);
        return(value);
    }

    /*
     * convert a text integer to an int
     */
    private static int toInteger(String s, int dflt)
    {
        int result = dflt;

        try
        {
            // Integer.parseInt throws NumberFormatException for null as well as for bad text, so
            // both cases end with dflt.
            result = Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {

        }

        return result;
    }

    private static String
    getRequiredXmlProperty(Element parent, String propName)
    throws ConnectorConfigException
    {
        String ret = getXmlProperty(parent, propName, null);

        // Only absence is rejected. An empty attribute or element passes as "".
        if (ret==null)
        {
            throw new ConnectorConfigException("Required property " + propName + " missing from configuration.");
        }

        return ret;
    }

    /**
     * iterates only the configurations that are data sources
     */
    public class DataSourceIterator implements Iterator
    {
        private Object m_next;
        private Iterator m_iter;

        public DataSourceIterator()
        {
            // The iterator walks the live values view of m_configs. The constructor looks ahead
            // once so that hasNext is correct before the first next().
            m_iter = m_configs.values().iterator();
            findNext();
        }

        public boolean hasNext()
        {
            // A null m_next marks the end. Stored configs are never null, because addConfig
            // dereferences each config before putting it.
            return (m_next != null);
        }

        public Object next()
        {
            Object n = m_next;
            findNext();
            return n;
        }

        public void remove()
        {
            throw new UnsupportedOperationException("not supported");
        }

        private void findNext()
        {
            Object next = null;

            while(m_iter.hasNext() && next == null)
            {
                try
                {
                    ConnectorConfig config = (ConnectorConfig)m_iter.next();

                    if(config.isDataSource())
                    {
                        next = config;
                    }
                }
                catch(Exception e)
                {

                }
            }

            m_next = next;
        }
    }

}
