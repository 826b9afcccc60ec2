/*
 * Acts as the JVM's JNDI object factory builder and as the object factory for references that name
 * it. Resource providers register a descriptor with their provider, and getObjectInstance asks
 * each descriptor whether it supports a reference, then caches the matching provider for that
 * reference. A second table maps object class names to factories, loaded from the configuration's
 * object-factory elements and instantiated on first use. The lifecycle order is: setServiceContext
 * clones the configuration, initializeService registers an MBean and loads the factory table, and
 * startService installs the context proxy as the builder.
 */
package com.hp.mwlabs.j2ee.naming;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.xml.XPathUtils;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.Destroyable;
import com.hp.mw.csf.Initializable;
import com.hp.mw.csf.Product;
import com.hp.mw.csf.ProductDescriptor;
import com.hp.mw.csf.ProductDescriptorSupport;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.Startable;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.sun.naming.internal.FactoryEnumeration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.ObjectFactoryBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class ReferenceResolverService 
     implements Service, Initializable, Startable, Destroyable, ObjectFactory, ObjectFactoryBuilder, ReferenceResolver, Product 
{
    protected ServiceContext   m_context = null;
    protected Configuration m_config = null;
    public static final String CLASS = ReferenceResolverService.class.getName();
    private LogChannel m_channel = LogChannelFactory.getChannel();
    // Map of resource-descriptor and resource-provider
    private HashMap m_resourceProviders = new HashMap();
    /**
     * Cache from Reference to the provider that resolved it, created on the first match; hits rely
     * on Reference equality.
     */
    private HashMap m_mappedProviders;
    /**
     * Keyed by class name: a factory, or the factory's class name until its first use; every
     * access holds this map's monitor.
     */
    private HashMap m_factories;
    
    public final static String NODE_OBJECT_FACTORY = "object-factory";
    public final static String ATTR_FACTORY_CLASS  = "factory-class";
    public final static String ATTR_OBJECT_CLASS   = "object-class";

    public void initializeService() throws ServiceException 
    {
	try {
	    // The same name is rebuilt in destroyService to unregister the MBean.
	    ObjectName oName = new ObjectName(m_context.getKernel().getEmbeddorName(),
					      "name",
					      m_context.getFullName());
	    Object mbean = new ExtendedModelMBean(this);
	    ((MBeanServer)m_context.getAgent()).registerMBean(mbean, oName);
	    m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 101);
	}
	catch (Throwable t) {
	    t.printStackTrace();
	}
	
	// Runs even if MBean registration failed, so the factory table is always created here.
	initObjectFactories();
    }

    private void initObjectFactories() 
    {
        // A fresh map replaces any earlier one; setObjectFactory and removeObjectFactory need this
        // to have run.
        m_factories = new HashMap();
	    
        // With no configuration, for example when cloning failed in setServiceContext, the table
        // stays empty.
        if (m_config != null) {
            Document doc = null;
            try {
                doc = m_config.getDocument();
            } catch (ConfigurationException e) {
                m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 920);
                return;
            }
            NodeIterator ni = XPathUtils.getNodes(doc, NODE_OBJECT_FACTORY);
            Node node = null;
            String factory = null;
            String objClass = null;
            NamedNodeMap attrs = null;
            // For example <object-factory object-class="a.B" factory-class="a.BFactory"/> stores
            // "a.B" mapped to the string "a.BFactory" until a factory is first needed.
            while ((node = ni.nextNode()) != null) {
                attrs = node.getAttributes();
                if (attrs != null) {
                    factory  = attrs.getNamedItem(ATTR_FACTORY_CLASS).getNodeValue().trim();
                    objClass = attrs.getNamedItem(ATTR_OBJECT_CLASS).getNodeValue().trim();
                    setObjectFactory(objClass, factory);
                }
            }
        }
    }

    public void setObjectFactory(String objClassName, String objFactoryClassName) 
    {
        synchronized (m_factories) {
            // Storing a class name replaces any factory instance already cached for this key, so
            // the next use loads the class again.
            m_factories.put(objClassName, objFactoryClassName);
        }
    }

    public void removeObjectFactory(String objClassName) {
        synchronized (m_factories) {
            m_factories.remove(objClassName);
        }
    }

    public void destroyService() throws ServiceException 
    {
	try {
	    ObjectName oName = new ObjectName(m_context.getKernel().getEmbeddorName(),
					      "name",
					      m_context.getFullName());
	    ((MBeanServer)m_context.getAgent()).unregisterMBean(oName);
	}
	catch (Throwable t) {
	    t.printStackTrace();
	}
    }

    public void setServiceContext(ServiceContext context) throws ServiceException 
    {
	m_context = context;
	try {
	    synchronized (m_context) {
		// On failure m_config keeps its previous value, null on first use, and initObjectFactories
		// then loads nothing.
		m_config = m_context.cloneConfiguration();
	    }
	} 
	catch (ConfigurationException e) {
            e.printStackTrace();
	}
    }
    
    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env) 
                                throws NamingException 
    {
        Object resource = null;
        Reference ref = null;
        if (obj instanceof Reference) {
            ref = (Reference)obj;
        }
        else if (obj instanceof Referenceable) {
            ref = ((Referenceable)obj).getReference();
        }

        if (ref != null) {
            // The lock is held during the scan and while the provider builds the resource, so
            // provider registration and removal wait for any lookup in progress.
            synchronized(m_resourceProviders) {
                ResourceProvider provider = null;
                if (m_mappedProviders != null)
                    provider = (ResourceProvider)m_mappedProviders.get(ref);
                if (provider == null) {
                    // Descriptors are tried in HashMap order, and the first one that supports the
                    // reference and has a non-null provider wins.
                    Iterator iterator = m_resourceProviders.keySet().iterator();
                    ResourceProviderDescriptor descriptor = null;
                    while (iterator.hasNext()) {
                        descriptor = (ResourceProviderDescriptor)iterator.next();
                        if (descriptor.isResourceSupported(ref)) {
                            provider = (ResourceProvider)m_resourceProviders.get(descriptor);
                            if (m_mappedProviders == null) 
                                m_mappedProviders = new HashMap();
                            if (provider != null) {
                                // Cached so later lookups of an equal reference skip the
                                // descriptor scan.
                                m_mappedProviders.put(ref, provider);
                                break;
                            }
                        }
                    }
                }
                if (provider != null) {
                    resource = provider.getResource(ref, ctx);
                }
            }
        }
        // Null when obj is neither a Reference nor Referenceable; a reference that no provider
        // resolves fails the lookup.
        if (ref != null && resource == null)
            throw new NamingException(ResourceManager.formatString(CLASS, "916", ref));
        return resource;
    }

    private ObjectFactory getObjectFactoryFromClassName(String className) {
        ObjectFactory factory = null;
        
        if (className == null) {
            return null;
        }
        
        synchronized(m_factories) {
            Object entry = m_factories.get(className);
            if (entry instanceof String) {
                try {
                    // The class is loaded through the service's class loader and built with its
                    // no-argument constructor; the instance then replaces the name in the table.
                    entry = Class.forName((String)entry, true, m_context.getClassLoader()).newInstance();
                    m_factories.put(className, entry);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the class name stays in the table, so a later call tries again,
                    // while this call returns null.
                    entry = null;
                }
            }
            factory = (ObjectFactory) entry;
        }
        
        return factory;
    }

    private ObjectFactory getObjectFactoryFromReference(Reference ref) {
        // Uses the class name of the object the reference describes, not the reference's factory
        // class name.
        return getObjectFactoryFromClassName(ref.getClassName());	
    }
    
    /**
     * Does nothing, so configuration changes do not reload the object-factory table.
     */
    public void reconfigureService() throws ServiceException 
    {
    }
    
    public void setResourceProvider(ResourceProviderDescriptor descriptor, Object resourceProvider) {
        
        // Registering an equal descriptor again replaces its provider.
        ResourceProvider provider = (ResourceProvider)resourceProvider;
        synchronized(m_resourceProviders) {
            m_resourceProviders.put(descriptor, provider);
        }
    }

    public void removeResourceProvider(ResourceProviderDescriptor descriptor) {

        ResourceProvider provider = null;
        synchronized(m_resourceProviders) {
            provider = (ResourceProvider)m_resourceProviders.remove(descriptor);
            // Every cached reference that maps to the removed provider is dropped, because
            // values().removeAll removes all entries equal to any element of the list.
            if (m_mappedProviders != null && m_mappedProviders.containsValue(provider)) {
               Collection values = m_mappedProviders.values();
               ArrayList providers = new ArrayList();
               providers.add(provider);
               values.removeAll(providers);
            }
        }
    }
    
    /**
     * Order: the reference naming this class as its factory gets this object; otherwise the
     * factory registered for the reference's class name, then for obj's class, then the JNDI
     * object factories. CORBA stubs always get a pass-through factory, even if one was found, and
     * so does an object that is no reference and that no factory takes (such as the subcontext a
     * JNDI provider resolves), as JNDI returns it without a builder.
     */
    public ObjectFactory 
        createObjectFactory(Object obj, Hashtable env) 
        throws NamingException 
    {
        Reference ref = null;
        ObjectFactory factory = null;
	
        if (obj instanceof Reference) {
            ref = (Reference)obj;
        }
        else if (obj instanceof Referenceable) {
            ref = ((Referenceable)obj).getReference();
        }
	
        if (ref != null) 
        {
            String factoryClassName = ref.getFactoryClassName();
	    
            if (factoryClassName != null) 
            {
                // A reference that names this service as its factory is resolved by
                // getObjectInstance through the registered providers.
                if (factoryClassName.equals(getClass().getName())) 
                {
                    factory = this;
                }
                else 
                {
                    // Any other named factory class is not loaded itself; the factory registered
                    // for the reference's object class is used instead.
                    factory = getObjectFactoryFromReference(ref);
                }
            }
        }
	
        if (factory == null) 
        {
            // For a Reference obj this key is the Reference class name itself, such as
            // javax.naming.Reference, not the class the reference describes.
            factory = getObjectFactoryFromClassName(obj.getClass().getName());
        }
	
        if (factory == null) 
        {
            factory = getFactoryForObject(obj, env);
        }
	
        if (obj instanceof org.omg.CORBA.portable.ObjectImpl || (ref == null && factory == null))
        {
            return
                new ObjectFactory() 
                { 
                    public Object getObjectInstance(Object obj,
                                                    Name name,
                                                    Context nameCtx,
                                                    Hashtable environment) throws Exception 
                    {
                        return obj;
                    } 
                };
        }
	
        if (factory == null) 
        {
            // Reached by a reference, not a CORBA stub, for which no factory was found.
            throw new NamingException(ResourceManager.getString(CLASS, "915"));
        }
        return factory;
    }
    
    private ObjectFactory getFactoryForObject(Object obj, Hashtable env) throws NamingException {
        // Enumerates factories listed under Context.OBJECT_FACTORIES, as found through the
        // environment and the JDK's naming resource lookup.
        FactoryEnumeration factories = com.sun.naming.internal.ResourceManager.getFactories(Context.OBJECT_FACTORIES, env, null);
        if (factories == null) {
            return null;
        }
        ObjectFactory factory = null;
        Object answer = null;
        for (; answer == null && factories.hasMore();) {
            factory = (ObjectFactory)factories.next();
            try {
                // Each factory is probed with null name and context; an exception is printed and
                // the next factory is tried, and the probed object is discarded.
                answer = factory.getObjectInstance(obj, null, null, env);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (answer != null) {
            synchronized(m_factories) {
                // The factory that produced an object is remembered under obj's class name, so
                // later calls for that class find it in the table.
                m_factories.put(obj.getClass().getName(), factory);
            }
        }
        
        return factory;
    }

    public ProductDescriptor getProductDescriptor() {
        // A new descriptor is built on each call.
        return new ProductDescriptorSupport(CLASS, "product");
    }
    
    public String [] getRegisteredDescriptorTypes()
    {
        String [] list = null;
        Set descriptors = m_resourceProviders.keySet();
        if (descriptors != null) {
            list = new String[descriptors.size()];
            Iterator iterator = descriptors.iterator();
            int i = 0;
            while ( (iterator != null) && iterator.hasNext()) {
                Object descriptor = iterator.next();
                // One entry per registered descriptor, so descriptors of the same class give
                // repeated names.
                list[i++] = descriptor.getClass().getName();
            }
        }
        return list;
    }

    public void startService() throws ServiceException {
        try {
            // The context proxy, not this object, becomes the builder, so JNDI calls pass through
            // the service context.
            NamingManager.setObjectFactoryBuilder((ObjectFactoryBuilder)m_context.getContextProxy());
        } catch (NamingException e) {
            // Log a warning	
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 909, e);
        } catch (java.lang.IllegalStateException ex) {
            // IllegalStateException means a builder was already installed, for example by an
            // ObjectFactoryBuilderImpl constructed earlier, and it is logged only at info level.
            m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 1000);
        }
    }
}
