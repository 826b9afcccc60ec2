/*
 * Base for lifecycle-managed services that supply objects for JNDI references and publish a
 * descriptor of what they handle to a ReferenceResolver service. setServiceContext must run first:
 * it clones the configuration and asks the subclass for the descriptor that every later step
 * reuses. initializeService may register an MBean and then runs initResource. startService
 * acquires the resolver and registers the descriptor with the context proxy as its provider, and
 * stopService undoes that. destroyService runs cleanupResource, and reconfigureService rebuilds
 * the descriptor and publishes it again to any resolver still held.
 */
package com.hp.mwlabs.j2ee.naming;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.Reconfigurable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;

import java.net.URL;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.Reference;

import org.w3c.dom.Document;

public abstract class AbstractResourceProvider implements ResourceProvider, Service, Animatable, Reconfigurable 
{
    protected ServiceContext   m_context = null;
    protected Configuration m_config = null;
    protected Document m_document;
    /**
     * Name of the runtime subclass, not of this class, so log entries name the concrete provider.
     */
    public final String CLASS = getClass().getName();
    protected LogChannel m_channel = LogChannelFactory.getChannel();
    /**
     * Resolver acquired in startService; stays null if acquisition failed, and stopService sets it
     * back to null.
     */
    protected Object m_manager;
    protected ResourceProviderDescriptor m_descriptor;

    public void setServiceContext(ServiceContext context) 
    {
	m_context = context;
	try {
	    // The clone is taken while holding the context's monitor; the service works on that
	    // private copy afterwards.
	    synchronized (m_context) {
		m_config = m_context.cloneConfiguration();
                m_document = m_config.getDocument();
	    }
	} 
	catch (ConfigurationException e) {
            e.printStackTrace();
	}
        // Runs even when cloning failed, so the subclass then receives the previous m_config,
        // which is null on the first call.
        m_descriptor = getResourceProviderDescriptor(m_config);
    }
    
    /**
     * Initializes service data. Perform all one-time operations here.
     */
    public void initializeService() throws ServiceException {
	// An MBean is registered only when a matching .mbean resource exists, and any registration
	// failure is printed without stopping initResource.
	if (mbeanExists()) {
	    try {
		Hashtable h = new Hashtable();
		h.put("name", m_context.getFullName());
		h.put("type", getType());
		ObjectName oName = new ObjectName(m_context.getKernel().getEmbeddorName(),
						  h);
		Object mbean = new ExtendedModelMBean(this);
		((MBeanServer)m_context.getAgent()).registerMBean(mbean, oName);
	    }
	    catch (Throwable t) {
		t.printStackTrace();
	    }
	}
        initResource();
    }

    private boolean mbeanExists() {
	boolean rc = true;
	String className = getClass().getName();
	// For example "a.b.FooProvider" becomes "a/b/FooProvider.mbean", looked up through the
	// service's class loader.
	className = className.replace('.', '/') + ".mbean";
	URL url = m_context.getClassLoader().getResource(className);
	rc = url != null;
	return rc;
    }

    private String getType() {
	String className = getClass().getName();
	// "a.b.FooProvider" gives "FooProvider"; a name with no dot gives lastIndexOf -1, so the whole
	// name is kept.
	className = className.substring(className.lastIndexOf(".") + 1);
	return className;
    }

    /**
     * Request services from other components and register the resource provider.
     */
    public void startService() throws ServiceException {
        ReferenceResolver j2eeManager = null;
        try {
            // The result is kept in m_manager so that stopService, reconfigureService and
            // destroyService can reach the same resolver.
            m_manager = m_context.acquireService(ReferenceResolver.class, -1, null);
            j2eeManager = (ReferenceResolver)m_manager;
        } 
        catch (ServiceException e) {
            // On failure only a warning is logged, and the descriptor is never registered.
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 900, e);
        }

        if (j2eeManager != null) {
            // The context proxy, not this object, is handed over, so the resolver reaches this
            // provider through the service context.
            j2eeManager.setResourceProvider(m_descriptor, m_context.getContextProxy());
        }
    }
    
    /**
     * Release services obtained in startService and so on.
     */
    public void stopService() throws ServiceException {
        ReferenceResolver j2eeManager = (ReferenceResolver)m_manager;
        if (j2eeManager != null) {
            j2eeManager.removeResourceProvider(m_descriptor);
            m_context.releaseService(j2eeManager);
        }
        
        m_manager = null;
    }
    
    /**
     * Cleans up previously used resources.
     */
    public void destroyService() throws ServiceException  {
        try {
            m_context.getAgent().unregisterMBeans();
        } catch (Throwable t) {
        }
        cleanupResource();
        
        // After a normal stopService m_manager is null, so the resolver is released here only if
        // it was never stopped.
        if (m_manager != null) 
            m_context.releaseService(m_manager);
    }

    public void reconfigureService() throws ConfigurationException {
	// If cloning throws, the exception leaves before the descriptor is rebuilt, and the old
	// configuration and descriptor stay in place.
	m_config = m_context.cloneConfiguration();
        m_document = m_config.getDocument();
        synchronized(m_descriptor) {
            m_descriptor = getResourceProviderDescriptor(m_config);
        }

        ReferenceResolver j2eeManager = (ReferenceResolver)m_manager;
        if (j2eeManager != null) {
            j2eeManager.setResourceProvider(m_descriptor, m_context.getContextProxy());
        }
    }
    
    public abstract ResourceProviderDescriptor getResourceProviderDescriptor(Configuration config);
    
    /**
     * Initialize specific resource data
     */
    protected abstract void initResource() throws ServiceException;

    /**
     * Cleanup resource data
     */
    protected abstract void cleanupResource() throws ServiceException;

    protected ServiceContext getServiceContext() {
        return m_context;
    }
    
    protected Configuration getServiceConfiguration() {
        return m_config;
    }

    public abstract Object getResource(Reference ref, Context ctx);
}
