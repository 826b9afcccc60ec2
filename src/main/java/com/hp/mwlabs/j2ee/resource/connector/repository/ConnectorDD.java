package com.hp.mwlabs.j2ee.resource.connector.repository;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DTDResolver;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfig.ConfigProperty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Represents information contained in META-INF/ra.xml (Connector
 * Deployment Descriptor). Paths asociated with icons are relative to
 * the Connector document.
 **/
public class ConnectorDD implements  ConnectorDDConstants
{
  /**
   * Returns a ConnectorDD object that reflects the contents of the
   * ConnectorDD (ra.xml) file contained in the JAR file passed in. If
   * an error occurs, an appropriate message is logged, and null is
   * returned.
   *
   * @param jarFileName A String representing the full pathname to the .RAR
   * file that contains the Connector DD.
   * @return a ConnectorDD object that reflects the contents of the DD
   * in the given jar.
   */
  public static ConnectorDD createFromRarFile (String jarFileName)
  {
    ConnectorDD dd = null;
    InputStream xmlIn = null;
    JarFile jarFile = null;

    try
    {
      File rFile = new File (jarFileName);
      jarFile = new JarFile (rFile);
      JarEntry entry = jarFile.getJarEntry("META-INF/ra.xml");
      if (entry != null)
      {
        // The reader below takes no charset, so the bytes are decoded with the platform default
        // charset.
        xmlIn = jarFile.getInputStream(entry);
        // Instantiate a ConnectorDD object from here...
        InputStreamReader xmlReader = new InputStreamReader(xmlIn);

        // Create the DD object
        dd = new ConnectorDD(xmlReader);

        // Stash the jar file name...
        dd.setJarFileName(jarFileName);
      }
      else
      {
        // No exception on this path: dd stays null, so callers get null for a RAR without
        // META-INF/ra.xml, just as for a read or parse failure.
        s_logger.error("NO_META_INF_FOUND");
      }
    }
    catch (IOException ioe)
    {
      s_logger.error("UNEXPECTED_EXCEPTION", ioe);
      return null;
    }
    catch (ConnectorConfigException cce)
    {
      s_logger.error("UNEXPECTED_EXCEPTION", cce);
      return null;
    }
    finally
    {
      // Closing in finally also runs when the entry was missing or opening failed; xmlIn or
      // jarFile is then null, and the NullPointerException is swallowed by the same catch.
      try { xmlIn.close(); } catch (Exception e) { /* ignored */ }
      try { jarFile.close(); } catch (Exception e) { /* ignored */ }
    }

    // Non-null only when ra.xml was found and parsed; the jar file name is set only on this path,
    // never by the constructors.
    return dd;
  } // end of createFromRarFile()

  // Create the Bean DD Object using a Reader pointing to the
  // XML data...
  public ConnectorDD (Reader in) throws ConnectorConfigException
  {
    DocumentBuilderFactory factory = null;
    try
    {
      // The factory is loaded by class name instead of through
      // DocumentBuilderFactory.newInstance(); any failure to find or instantiate it becomes a
      // ConnectorConfigException.
      Class c = Class.forName("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
      factory = (DocumentBuilderFactory)c.newInstance();
    }
    catch (Exception cnfe)
    {
      throw new ConnectorConfigException(cnfe.toString());
    }

    // No DTD validation, so a malformed but well-formed ra.xml is only caught by the
    // required-element checks in initDD.
    factory.setValidating(false);
    try
    {
      DocumentBuilder builder = factory.newDocumentBuilder();
      // The handlers only print; none rethrows, so recoverable errors and warnings do not stop the
      // parse.
      builder.setErrorHandler(
        new ErrorHandler() {
          public void error(SAXParseException ex) {
            System.err.println("PARSE ERROR: " + ex.toString());
          }
          public void fatalError(SAXParseException ex) {
            System.err.println("FATAL PARSE ERROR: " + ex.toString());
          }
          public void warning(SAXParseException ex) {
            System.err.println("PARSE WARNING: " + ex.toString());
          }
        });
      builder.setEntityResolver(DTDResolver.getInstance());
      Document dd = builder.parse(new InputSource(in));
      initDD(dd);
    }
    catch (SocketException e)
    {
      e.printStackTrace();
      throw new ConnectorConfigException("Unable to parse, deployment descriptor references unknown external entity: " + e.toString());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new ConnectorConfigException("Invalid deployment descriptor: " + e.toString());
    }
  }

  // Create the Bean DD Object using a Document pointing to the XML
  // data...
  public ConnectorDD (Document dd) throws ConnectorConfigException
  {
    // Nothing is parsed here; a null Document or a root other than connector yields a descriptor
    // with every field null and empty sets.
    initDD(dd);
  }

  /**
   * Initialize the deployment descriptor. This method walks through the
   * parsed RA DD (ra.xml) and loads the information into the deployment
   * descriptor class.
   */
  // preliminary DD parsing
  private void initDD(Document dd) throws ConnectorConfigException
  {
    try
    {
      // A null document or wrong root element is not an error: the method returns quietly and
      // leaves all fields unset.
      if(dd != null)
      {
        Element docRoot = dd.getDocumentElement();
        if(docRoot != null && docRoot.getNodeName().equals(CONNECTOR))
        {
          m_displayName = DomUtils.getTextFromTagName(docRoot, DISPLAY_NAME);
          m_description = DomUtils.getTextFromTagName(docRoot, DESCRIPTION);
          m_vendorName = DomUtils.getTextFromTagName(docRoot, VENDOR_NAME);
          m_specVersion = DomUtils.getTextFromTagName(docRoot, SPEC_VERSION);
          m_eisType = DomUtils.getTextFromTagName(docRoot, EIS_TYPE);
          m_version = DomUtils.getTextFromTagName(docRoot, VERSION);

          // Handle the license element
          Element contextNode = DomUtils.getFirstChildElementByTagName(docRoot, LICENSE);
          m_licenseDescription = DomUtils.getTextFromTagName(contextNode, DESCRIPTION);
          m_licenseRequired = DomUtils.getTextFromTagName(contextNode, LICENSE_REQUIRED);

          // Now look for the icon element
          contextNode = DomUtils.getFirstChildElementByTagName(docRoot, ICON);
          m_smallIcon = DomUtils.getTextFromTagName(contextNode, SMALL_ICON);
          m_largeIcon = DomUtils.getTextFromTagName(contextNode, LARGE_ICON);

          // Now grab the resource adapter information
          contextNode = DomUtils.getFirstChildElementByTagName(docRoot, RESOURCEADAPTER);

          // Parse the following: REQUIRED tags!
          m_mcfClass = DomUtils.getTextFromTagName(contextNode, MANAGEDCONNECTIONFACTORY_CLASS);
          // The required resource adapter elements are checked in this order, and only the first
          // missing one is reported. Example: no transaction-support gives the message
          // "transaction-support element undefined in deployment descriptor.", prefixed by the
          // wrapper in the catch below.
          if(m_mcfClass == null)
          {
            throw new ConnectorConfigException(MANAGEDCONNECTIONFACTORY_CLASS + DD_ELEMENT_UNDEFINED);
          }

          m_cfInterface = DomUtils.getTextFromTagName(contextNode, CONNECTIONFACTORY_INTERFACE);
          if(m_cfInterface == null)
          {
            throw new ConnectorConfigException(CONNECTIONFACTORY_INTERFACE + DD_ELEMENT_UNDEFINED);
          }

          m_cfImplClass = DomUtils.getTextFromTagName(contextNode, CONNECTIONFACTORY_IMPL_CLASS);
          if(m_cfImplClass == null)
          {
            throw new ConnectorConfigException(CONNECTIONFACTORY_IMPL_CLASS + DD_ELEMENT_UNDEFINED);
          }

          m_connInterface= DomUtils.getTextFromTagName(contextNode, CONNECTION_INTERFACE);
          if(m_connInterface == null)
          {
            throw new ConnectorConfigException(CONNECTION_INTERFACE + DD_ELEMENT_UNDEFINED);
          }

          m_connImplClass = DomUtils.getTextFromTagName(contextNode, CONNECTION_IMPL_CLASS);
          if(m_connImplClass == null)
          {
            throw new ConnectorConfigException(CONNECTION_IMPL_CLASS + DD_ELEMENT_UNDEFINED);
          }

          m_transSupport = DomUtils.getTextFromTagName(contextNode, TRANSACTION_SUPPORT);
          if(m_transSupport == null)
          {
            throw new ConnectorConfigException(TRANSACTION_SUPPORT + DD_ELEMENT_UNDEFINED);
          }

          m_reauthSupport = DomUtils.getTextFromTagName(contextNode, REAUTHENTICATION_SUPPORT);
          if(m_reauthSupport == null)
          {
            throw new ConnectorConfigException(REAUTHENTICATION_SUPPORT + DD_ELEMENT_UNDEFINED);
          }

          // handle the config-property entries
          NodeList nodes = contextNode.getElementsByTagName(CONFIG_PROPERTY);
          if(nodes != null)
          {
            int len = nodes.getLength();
            for(int i=0; i < len; i++)
            {
              Element cfgNode = (Element)nodes.item(i);
              ConfigProperty prop = new ConfigProperty();
              prop.description = DomUtils.getTextFromTagName(cfgNode, DESCRIPTION);
              prop.name = DomUtils.getTextFromTagName(cfgNode, CONFIG_PROPERTY_NAME);
              prop.type = DomUtils.getTextFromTagName(cfgNode, CONFIG_PROPERTY_TYPE);
              prop.value = DomUtils.getTextFromTagName(cfgNode, CONFIG_PROPERTY_VALUE);
              // A HashSet keeps no order, so iteration order may differ from the order in ra.xml.
              m_configProperties.add(prop);
            }
          }
          // handle the security mechanism entries
          nodes = contextNode.getElementsByTagName(AUTH_MECHANISM);
          if(nodes != null)
          {
            int len = nodes.getLength();
            for(int i=0; i < len; i++)
            {
              Element cfgNode = (Element)nodes.item(i);
              AuthMechanism prop = new AuthMechanism();
              prop.description = DomUtils.getTextFromTagName(cfgNode, DESCRIPTION);
              prop.authMechType = DomUtils.getTextFromTagName(cfgNode, AUTH_MECH_TYPE);
              prop.credentialInterface = DomUtils.getTextFromTagName(cfgNode, CREDENTIAL_INTERFACE);
              m_authMechanisms.add(prop);
            }
          }
          // Security Permissions
          nodes = contextNode.getElementsByTagName(SECURITY_PERMISSION);
          if(nodes != null)
          {
            int len = nodes.getLength();
            for(int i=0; i < len; i++)
            {
              Element cfgNode = (Element)nodes.item(i);
              SecurityPermission prop = new SecurityPermission();
              prop.description = DomUtils.getTextFromTagName(cfgNode, DESCRIPTION);
              prop.permissionSpec = DomUtils.getTextFromTagName(cfgNode, SECURITY_PERMISSION_SPEC);
              m_securityPermissions.add(prop);
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      // Every failure, including the required-element exceptions above, is rewrapped here; the
      // message is appended with no separating space.
      throw new ConnectorConfigException("Error: Invalid Resource Adapter Deployment Descriptor." + e.getMessage());
    }
  } // initDD()

  /**
   * Returns the 'display-name' tag from the DD.
   * @return A String value indicating the Bean 'display-name' or
   * null if none was provided.
   */
  public String getDisplayName()
  {
    return m_displayName;
  }


  /**
   * Returns the 'description' tag from the DD.
   * @return A String value indicating the Bean 'description' or
   * null if none was provided.
   */
  public String getDescription()
  {
    return m_description;
  }


  /**
   * Returns the 'small-icon' path from the DD.
   * @return A String value indicating the Connector 'small-icon'path
   * or null if none was provided. The value returned is only the
   * relative path from the Connector document directory.
   */
  public String getSmallIcon()
  {
    return m_smallIcon;
  }

  /**
   * Returns the 'large-icon' path from the DD.
   * @return A String value indicating the Bean 'large-icon' path
   * or null if none was provided. The value returned is only the
   * relative path from the Connector document directory.
   */
  public String getLargeIcon()
  {
    return m_largeIcon;
  }

  /**
   * Returns the 'vendor-name' tag from the DD.
   * @return A String value indicating the Bean 'vendor-name' or
   * null if none was provided.
   */
  public String getVendorName()
  {
    return m_vendorName;
  }
  /**
   * Returns the 'spec-version' tag from the DD.
   * @return A String value indicating the Bean 'spec-version' or
   * null if none was provided.
   */
  public String getSpecVersion()
  {
    return m_specVersion;
  }
  /**
   * Returns the 'eis-type' tag from the DD.
   * @return A String value indicating the Bean 'eis-type' or
   * null if none was provided.
   */
  public String getEISType()
  {
    return m_eisType;
  }
  /**
   * Returns the 'version' tag from the DD.
   * @return A String value indicating the Bean 'version' or
   * null if none was provided.
   */
  public String getVersion()
  {
    return m_version;
  }
  /**
   * Returns the 'description' of the 'license' tag from the DD.
   * @return A String value indicating the license description or
   * null if none was provided.
   */
  public String getLicenseDescription()
  {
    return m_licenseDescription;
  }
  /**
   * Returns the 'license-required' tag from the DD.
   * @return boolean value indicating if a license is required to deploy.
   */
  public boolean getLicenseRequired()
  {
    // Only the exact text "true" counts; "True" or a missing license element gives false.
    return (m_licenseRequired != null && m_licenseRequired.equals("true")) ? true : false;
  }

  /**
   * Returns the ManagedConnectionFactory Class from the DD.
   * @return A String value indicating the class,
   * or null if none was provided.
   */
  public String getManagedConnectionFactoryClass()
  {
    return m_mcfClass;
  }
  /**
   * Returns the ConnectionFactory Interface Class from the DD.
   * @return A String value indicating the class,
   * or null if none was provided.
   */
  public String getConnectionFactoryInterface()
  {
    return m_cfInterface;
  }
  /**
   * Returns the ConnectionFactory Implementation Class from the DD.
   * @return A String value indicating the class,
   * or null if none was provided.
   */
  public String getConnectionFactoryImplementationClass()
  {
    return m_cfImplClass;
  }
  /**
   * Returns the Connection Interface Class from the DD.
   * @return A String value indicating the class,
   * or null if none was provided.
   */
  public String getConnectionInterface()
  {
    return m_connInterface;
  }
  /**
   * Returns the Connection Implementation Class from the DD.
   * @return A String value indicating the class,
   * or null if none was provided.
   */
  public String getConnectionImplementationClass()
  {
    return m_connImplClass;
  }
  /**
   * Returns the Transaction Support from the DD.
   * @return A String value indicating the tx support setting,
   * or null if none was provided.
   */
  public String getTransactionSupport()
  {
    return m_transSupport;
  }
  /**
   * Returns the reauthentication support from the DD.
   * @return A String value indicating the allowed reauth support,
   * or null if none was provided.
   */
  public String getReauthenticationSupport()
  {
    return m_reauthSupport;
  }

  /**
   * The sets are created with the object and never reassigned, so the null branch is not taken by
   * this class.
   */
  public Iterator configProperties()
  {
    if(m_configProperties != null)
    {
      return m_configProperties.iterator();
    }
    else
    {
      return null;
    }
  }

  // Get a particular config property, if it exists.
  public ConfigProperty getConfigProperty(String propName)
  {
    Iterator iter = configProperties();
    while(iter.hasNext())
    {
      ConfigProperty prop = (ConfigProperty)iter.next();
      if(propName.equalsIgnoreCase(prop.name))
      {
        return prop;
      }
    }
    return null;
  }

  /**
   * Only createFromRarFile calls this; descriptors built from a Reader or Document keep a null jar
   * file name.
   */
  public void setJarFileName(String fileName)
  {
    m_jarFileName = fileName;
  }

  public String getJarFileName()
  {
    return m_jarFileName;
  }

  public Iterator authMechanisms()
  {
    if(m_authMechanisms != null)
    {
      return m_authMechanisms.iterator();
    }
    else
    {
      return null;
    }
  }

  public Iterator securityPermissions()
  {
    if(m_securityPermissions != null)
    {
      return m_securityPermissions.iterator();
    }
    else
    {
      return null;
    }
  }

  /**
   * The three loops rely on the iterators being non-null, which holds because the sets are always
   * allocated.
   */
  public String toString()
  {
    StringBuffer b = new StringBuffer();
    b.append("[DisplayName=" + getDisplayName());
    b.append(", Description=" + getDescription());
    b.append(", SmallIcon=" + getSmallIcon());
    b.append(", LargeIcon=" + getLargeIcon());
    b.append(", VendorName=" + getVendorName());
    b.append(", SpecVersion=" + getSpecVersion());
    b.append(", EISType=" + getEISType());
    b.append(", Version=" + getVersion());
    b.append(", LicenseDescription=" + getLicenseDescription());
    b.append(", LicenseRequired=" + (getLicenseRequired() ? "true" : "false"));
    b.append(", ManagedConnectionFactoryClass=" + getManagedConnectionFactoryClass());
    b.append(", ConnectionFactoryInterface=" + getConnectionFactoryInterface());
    b.append(", ConnectionFactoryImplementationClass=" + getConnectionFactoryImplementationClass());
    b.append(", ConnectionInterface=" + getConnectionInterface());
    b.append(", ConnectionImplementationClass=" + getConnectionImplementationClass());
    b.append(", TransactionSupport=" + getTransactionSupport());
    b.append(", ReauthenticationSupport=" + getReauthenticationSupport());
    b.append("\n\tConfig Properties: (name/description/type/value) \n");
    Iterator iter = configProperties();
    while(iter.hasNext())
    {
      ConfigProperty prop = (ConfigProperty)iter.next();
      b.append("\t\t" + prop.name + "/" + prop.description + "/" +
               prop.type + "/" + prop.value + "\n");
    }
    b.append("\n\tAuth Mechanisms: (authMechType/description/credentialInterface)\n");
    iter = authMechanisms();
    while(iter.hasNext())
    {
      AuthMechanism prop = (AuthMechanism)iter.next();
      b.append("\t\t" + prop.authMechType + "/" + prop.description + "/" +
               prop.credentialInterface + "\n");
    }
    b.append("\n\tSecurity Permissions: (permissionSpec/description)\n");
    iter = securityPermissions();
    while(iter.hasNext())
    {
      SecurityPermission prop = (SecurityPermission)iter.next();
      b.append("\t\t" + prop.permissionSpec + "/" + prop.description + "\n");
    }
    return b.toString();
  }

  /**
   * Each text field is null when its element is absent; the seven resource adapter fields are
   * non-null after a successful initDD on a connector root.
   */
  private String m_displayName;
  private String m_description;
  private String m_smallIcon;
  private String m_largeIcon;
  private String m_vendorName;
  private String m_specVersion;
  private String m_eisType;
  private String m_version;
  private String m_licenseDescription;
  private String m_licenseRequired;
  private String m_mcfClass;
  private String m_cfInterface;
  private String m_cfImplClass;
  private String m_connInterface;
  private String m_connImplClass;
  private String m_transSupport;
  private String m_reauthSupport;

  private String m_jarFileName;  // The name of the RAR jar file

  private Set    m_configProperties  =  new HashSet();
  private Set    m_authMechanisms    =  new HashSet();
  private Set    m_securityPermissions =  new HashSet();

  /**
   * No equals or hashCode, so identical mechanisms from ra.xml are kept as separate set entries.
   */
  static class AuthMechanism
  {
    String description;
    String authMechType;
    String credentialInterface;
  }

  static class SecurityPermission
  {
    String description;
    String permissionSpec;
  }

  private static Logger s_logger = LogChannelFactory.getChannel().getLogger();

  public static final String CLASS = ConnectorDD.class.getName();
} // end of ConnectorDD class
