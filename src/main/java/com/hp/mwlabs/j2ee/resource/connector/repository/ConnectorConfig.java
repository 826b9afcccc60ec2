package com.hp.mwlabs.j2ee.resource.connector.repository;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;

/**
 * ConnectorConfig class represents configuration information
 * for a single connection factory for a given connector.
 * <p> It extends the super class
 * <code>PoolConfig</code>
 * which contains the configuration attributes
 * that are mandatory to create a Connection Factory Resource.
 * </p><p>
 * This class contains also the additional information
 * that is required to construct completely the connection factory.
 * Such as the properties of the ManagedConnectionFactory Bean.... 
 */
public class ConnectorConfig extends PoolConfig
{
    //-------------------------------------------------------------------------
    // constructors
    //-------------------------------------------------------------------------

    public ConnectorConfig() {
	super();
    }

    public ConnectorConfig(String poolClassName,
			   String resourceDefClassName,
			   int maxAcquireTime,
			   int minPoolSize,
			   int maxPoolSize)
    {
	super( poolClassName, resourceDefClassName, maxAcquireTime, minPoolSize, maxPoolSize );
    }

    //-------------------------------------------------------------------------
    // public member functions
    //-------------------------------------------------------------------------
   
    public String getConnectorName() {
	return m_connectorName;
    }
    
    public void setConnectorName(String connectorName) {
	m_connectorName = connectorName;
    }
    
    /**
     * Defaults to 0 until a version is set.
     */
    public long getConfigVersion() {
	return m_configVersion;
    }

    public void setConfigVersion(long configVersion) {
	m_configVersion = configVersion;
    }
    
    public String getApplicationId() {
	return m_applicationId;
    }
    
    public void setApplicationId(String applicationId) {
	m_applicationId = applicationId;
    }
    
    public String getApplication() {
	return m_application;
    }
    
    public void setApplication(String application) {
	m_application = application;
    }
    
    public boolean isDataSource() {
	return m_isDataSource;
    }
    
    public void setIsDataSource(boolean isDataSource) {
	m_isDataSource = isDataSource;
    }
    
    public String getConnectorJarFileName() {
	// Returns null while no deployment descriptor has been set.
	if (m_dd == null)
	    return null;
	return m_dd.getJarFileName();
    }

    public void setConnectorDD(ConnectorDD dd) {
	m_dd = dd ;
    }

    /**
     * Returns the stored array itself, so changes made by the caller are seen by this config.
     */
    public String[] getAuthInfo() {
	return m_authInfo;
    }
    
    public void setAuthInfo(String[] authInfo) {
	m_authInfo = authInfo;
    }
    
    public Class getHandleInterface() {
	return m_handleInterface;
    }
    
    public void setHandleInterface(Class handleInterface) {
	m_handleInterface = handleInterface;
    }
    
    public boolean isSharingSupported() {
	return m_sharingSupported;
    }

    public void setSharingSupported(boolean isSharingSupported) {
	m_sharingSupported = isSharingSupported;
    }

    public boolean isAuthenticationContainerManaged() {
	// The forced flag wins: this returns true even when the descriptor says authentication is not
	// container managed.
	return ( m_authenticationContainerManaged || m_isContainerManagedAuthForced );  
    }
    
    public void setAuthenticationContainerManaged(boolean isContainerManaged) {
	m_authenticationContainerManaged = isContainerManaged;
    }
    
    public ManagedConnectionFactory getConnectionFactory() {
	return m_connFactory;
    }
    
    public void setConnectionFactory(ManagedConnectionFactory connFactory) {
	m_connFactory = connFactory;
    }
    
    public boolean isContainerManagedAuthForced() {
	return  m_isContainerManagedAuthForced;
    }
    
    public void setContainerManagedAuthForced( boolean isForced ) {
	m_isContainerManagedAuthForced = isForced;
    }
    
    public void setDebugLevel(String debugLevel) {
	m_debugLevel = debugLevel;
    }

    public String getDebugLevel() {
	return m_debugLevel;
    }   

    public ConnectorDD getConnectorDD() {
	return m_dd;
    }

    public String getConfigName()
    {
	return m_configName;
    }
    
    public void setConfigName( String configName )
    {
	m_configName = configName;
    }
    
    public String getJndiName() {
	// The first name added is treated as the primary JNDI name; null when none has been added.
	if (m_jndiNames.size() > 0) {
	    return (String)m_jndiNames.elementAt(0);
	} else {
	    return null;
	}
    }

    public Enumeration getJndiNames() {
	return m_jndiNames.elements();
    }

    /**
     * Appends rather than replaces, so repeated calls accumulate names and duplicates are kept.
     */
    public void setJndiName( String jndiName )
    {
	m_jndiNames.addElement(jndiName);
    }
    
    public PasswordCredential getConfigCredential() {
	PasswordCredential cred = null; 

	if ( m_authInfo != null ) {
	    // m_authInfo must hold at least two entries, [0] the user name and [1] the password; a
	    // shorter array throws ArrayIndexOutOfBoundsException. A null password gives a null char
	    // array.
	    String id = m_authInfo[0];
	    String passwd = m_authInfo[1];
	    cred = new PasswordCredential( id, passwd != null ? passwd.toCharArray() : null );
	}
    
	return cred;
    }

    /**
     * Returns null for a name that was never set.
     */
    public String getProperty( String name ) {
	return m_props.getProperty( name );
    }

    public boolean hasProperty( String name ) {
	return m_props.containsKey( name );
    }

    public void setProperty( String name, String value ) {
	// Properties is a Hashtable, so a null name or value throws NullPointerException.
	m_props.put( name, value );
    }

    public Enumeration getPropertyNames() {
	return m_props.propertyNames();
    }    

    public String toString() {
	return super.toString() + " (" + m_configName +  ")";
    }

    //-------------------------------------------------------------------------
    // inner classes
    //-------------------------------------------------------------------------

    public static class ConfigProperty {
	/**
	 * Holder for one name/value entry.
	 */
	public String description;
	public String name;
	public String value;
	public String type;
	
	public ConfigProperty() {
	}
	
	public ConfigProperty(String description, String name, String value, String type)
	{
	    this.description = description;
	    this.name = name;
	    this.value = value;
	    this.type = type;
	}
	
	public ConfigProperty(String line) {
	    // A null line throws NullPointerException.
	    int len = line.length();
	    int i = line.indexOf( "=" );
	    
	    // ignore comments, marked by ';'
	    // valid the property string
	    if ( (line.startsWith(";")) || len <= 0 || 
		 i == -1 || i <= 0 || i >= len - 1 ) {
		return;
	    }
		
		
	    // Splits at the first '=' only, so "a=b=c" gives name "a" and value "b=c".
	    String param = line.substring(0, i);
	    String value = line.substring(i+1);

	    // trime the white spaces
	    param = param.trim();
	    // Trimming can leave an empty value. "a= " passes the check above (i is 1, len is 3) and
	    // yields value "".
	    value = value.trim();

	    // null value can not be specified
	    if (param == null || value == null) {
		return;
	    }

	    this.description = null;
	    this.name = param;
	    this.value = value;
	    this.type = null;
	}
    }

    //-------------------------------------------------------------------------
    // private instance variables
    //-------------------------------------------------------------------------

    /**
     * A name from the set of managed Connection factories. <br>
     * A connector may have multiple Managed Connection factories defined.
     * Each of them will have a name.
     */
    private String m_configName;

    /** Connector name */
    private String m_connectorName;

    /** Name of the ResourceConfig class extending the basic ResourceConfig
     * to install for this connector. */
    private String m_resDefClassName;
 
    /** Application name to which the connectorBean is associated */
    private String m_application;

    /** Id of the application */
    private String m_applicationId;

    /** Debug level for the connector */
    private String m_debugLevel;

    /** vector for the JNDIPath */
    private Vector m_jndiNames = new Vector();

    /** 
     * Forces the pool Utilities to consider this connection managed, 
     * whatever the description of the DD says !
     */
    private boolean m_isContainerManagedAuthForced;

    /** AuthInfo[0] = name ; AuthInfo[1] = password */
    private String[] m_authInfo;

    /** True is the connection factory to create is a DataSource */
    private boolean m_isDataSource;
 
    /** Store the additional Properties settings for the connector */
    private Properties m_props = new Properties();

    /** Deployement descriptor for the connector */
    private ConnectorDD m_dd;

    /** Connection Factory used */
    private ManagedConnectionFactory m_connFactory;

    /** Authentication is managed by the container */
    private boolean m_authenticationContainerManaged;

    /** true is connection sharing is supported */
    private boolean m_sharingSupported;

    /** 
     * Class of the handle being created 
     * either a connection or a connection factory 
     */
    private Class m_handleInterface;

    /**
     * version of configuration info associated with this connector.
     */
   private long m_configVersion = 0;

} // classConnectorConfig
