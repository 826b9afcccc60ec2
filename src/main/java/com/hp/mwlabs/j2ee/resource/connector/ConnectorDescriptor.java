/*
 * Reports whether a JNDI reference can be served by asking the configured resources given at
 * construction. A null reference, null resources or any throwable from that check all yield false.
 */
package com.hp.mwlabs.j2ee.resource.connector;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.ConfiguredResources;
import com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor;

import javax.naming.Reference;

public class ConnectorDescriptor implements ResourceProviderDescriptor
{
  private Logger m_logger = LogChannelFactory.getChannel().getLogger();

  private ConfiguredResources m_resources = null;

  public ConnectorDescriptor(ConfiguredResources resources)
  {
    m_resources = resources;
  }

  public boolean isResourceSupported(Reference reference)
  {
    if ((reference == null) || (m_resources == null))
      return false;

    boolean isSupported = false;
    try {
      isSupported = m_resources.isReferenceSupported(reference);
    }
    catch (Throwable t) {
      // any failure while checking means the reference is not supported; the log tells why
      m_logger.error("REFERENCE_CHECK_FAILED", reference, t);
    }
    return isSupported;
  }

  public String getAttributeValueForResource(String nodeName, String resource, String attribute)
  {
    // Every attribute lookup returns null, whatever node, resource or attribute is asked for.
    return null;
  }
}
