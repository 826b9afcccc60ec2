/*
 * Read-only view of one ConnectorConfig and its archive path, built for an admin request, that
 * formats settings as newline-separated text. JNDI names and user properties come from the config
 * itself, while adapter properties and the descriptor fields are read through the config's
 * ConnectorDD. The constructor rejects a null config but accepts a null rarPath. Each getter that
 * goes through getConnectorDD throws NullPointerException when the config has no descriptor set.
 */
package com.hp.mwlabs.j2ee.resource.connector.repository;

import java.util.Enumeration;
import java.util.Iterator;

/**
 *  configuration info about a deployed resource adapater,
 *  returned by repository manager to the admin on request.
 */
public class ConnectorConfigInfoBean {
   ConnectorConfig m_config;
   String m_rarPath;

   public ConnectorConfigInfoBean(ConnectorConfig config, String rarPath) {
      // Rejecting null here lets every getter dereference m_config without its own check.
      if (config == null)
	 throw new IllegalArgumentException("config cannot be null");

      m_config = config;
      m_rarPath = rarPath;
   }

   
   public String getResourceArchiveName() {
      return m_rarPath;
   }

   public String getJndiNames() {
      StringBuffer jndiNames = new StringBuffer();

      // The text starts with a newline and each name ends with one; with no names the result is
      // just "\n".
      jndiNames.append("\n");
      
      Enumeration jnames = m_config.getJndiNames();
      while(jnames.hasMoreElements()) {
         jndiNames.append((String)jnames.nextElement() + "\n");
      }
      return jndiNames.toString();
   }

   public String getUserConfigurationProperties() {
      StringBuffer properties = new StringBuffer();
      properties.append("\n");

      Enumeration props = m_config.getPropertyNames();
      while(props.hasMoreElements()) {
	 String prop = (String) props.nextElement();
	 String value = m_config.getProperty( prop );
         properties.append(prop + " = " + value + "\n");
      }
      
      String[] authInfo = m_config.getAuthInfo();
      // The length check guards authInfo[1], so an array of length one adds no user or pass lines.
      // Null entries print as empty text, so {"a", null} appends "user = a\npass = ", with no
      // newline after pass.
      if ((authInfo != null) && (authInfo.length > 1)) {
         properties.append("user = " + ((authInfo[0] != null) ? authInfo[0] : "") );
         properties.append("\npass = " + ((authInfo[1] != null) ? authInfo[1] : "") );
      }

      return properties.toString();
   }

   public String getAdapterConfigurationProperties() {
      StringBuffer properties = new StringBuffer();
      properties.append("\n");

      // Each element is cast to ConnectorConfig.ConfigProperty; an element of any other type
      // throws ClassCastException.
      Iterator props = m_config.getConnectorDD().configProperties();
      while(props.hasNext()) {
	 com.hp.mwlabs.j2ee.resource.connector.repository.
	    ConnectorConfig.ConfigProperty configProp = null;
	 configProp = (com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfig.ConfigProperty)props.next();
	 // A ConfigProperty built from a rejected line keeps a null name and value, which print as
	 // "null = null".
	 String prop = configProp.name;
	 String value = configProp.value;
         properties.append(prop + " = " + value + "\n");
      }

      return properties.toString();
   }


   // forwarding methods to deployment descriputor
   public String getConnectionFactoryImplementationClass() {
      return m_config.getConnectorDD().
	 getConnectionFactoryImplementationClass();
   }
   
   public String getConnectionFactoryInterface() {
      return m_config.getConnectorDD().
	 getConnectionFactoryInterface();
   }

   public String getConnectionImplementationClass() {
      return m_config.getConnectorDD().
	 getConnectionImplementationClass();
   }
   
   public String getConnectionInterface() {
      return m_config.getConnectorDD().
	 getConnectionInterface();
   }

   public String getDescription() {
      return m_config.getConnectorDD().
	 getDescription();
   }
   
   public String getDisplayName() {
      return m_config.getConnectorDD().
	 getDisplayName();
   }

   public String getEISType() {
      return m_config.getConnectorDD().
	 getEISType();
   }
   
   public String getJarFileName() {
      return m_config.getConnectorDD().
	 getJarFileName();
   }

   public String getLicenseDescription() {
      return m_config.getConnectorDD().
	 getLicenseDescription();
   }
   
   /**
    * The flag is returned as the descriptor reports it.
    */
   public boolean getLicenseRequired() {
      return m_config.getConnectorDD().
	 getLicenseRequired();
   }
   
   
   public String getManagedConnectionFactoryClass() {
      return m_config.getConnectorDD().
	 getManagedConnectionFactoryClass();
   }

   public String getReauthenticationSupport() {
      return m_config.getConnectorDD().
	 getReauthenticationSupport();
   }

   public String getSpecVersion() {
      return m_config.getConnectorDD().
	 getSpecVersion();
   }
   
   public String getTransactionSupport() {
      return m_config.getConnectorDD().
	 getTransactionSupport();
   }
   
   public String getVendorName() {
      return m_config.getConnectorDD().
	 getVendorName();
   }

   public String getVersion() {
      return m_config.getConnectorDD().
	 getVersion();
   }
}
