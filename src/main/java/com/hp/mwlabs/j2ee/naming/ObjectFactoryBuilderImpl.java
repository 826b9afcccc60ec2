/*
 * Installs itself as the JVM-wide JNDI object factory builder when constructed and forwards each
 * request to a builder found in a service registry. initialize must supply that registry; until
 * then, or while the registry holds no match, createObjectFactory fails. The delegate is looked up
 * on first use and cached until initialize is called again.
 */
package com.hp.mwlabs.j2ee.naming;

import com.hp.mw.common.util.ResourceManager;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.ObjectFactoryBuilder;

public class ObjectFactoryBuilderImpl implements ObjectFactoryBuilder {

    private ObjectFactoryBuilder m_referenceResolver;
    private EventDirContext m_serviceRegistry;
    private SearchControls m_searchControls;
    /**
     * LDAP-style filter matching registry entries that carry this attribute with this value.
     */
    private String SEARCH_FILTER = "(javax.naming.spi.ObjectFactoryBuilder=1.3)";
    
    public ObjectFactoryBuilderImpl() {
        m_searchControls = new SearchControls();
        m_searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        try {
            // A NamingException is ignored, but an IllegalStateException, thrown when a builder is
            // already installed, is not caught and leaves the constructor.
            NamingManager.setObjectFactoryBuilder(this);
        } catch (NamingException e) {
        }
    }
    
    public ObjectFactory 
        createObjectFactory(Object obj, Hashtable environment) 
        throws NamingException 
    {
        if (m_referenceResolver == null) {
            // Resolved lazily and cached, so only the first call after initialize searches the
            // registry.
            m_referenceResolver = getReferenceResolver();
        }
        // Without a registry, or with none registered in it, no factory can be created.
        if (m_referenceResolver == null)
            throw new NamingException(ResourceManager.getString(ReferenceResolverService.CLASS, "915"));
            
        return m_referenceResolver.createObjectFactory(obj, environment);
    }
    
    private ObjectFactoryBuilder getReferenceResolver() throws NamingException 
    {
        ObjectFactoryBuilder provider = null;
        if (m_serviceRegistry != null) {
            // The search covers the whole subtree under the registry root, and only the first
            // match is used.
            NamingEnumeration e = m_serviceRegistry.search("", SEARCH_FILTER, m_searchControls);
            if (e.hasMore()) {
                SearchResult sr = (SearchResult)e.next();
                String serviceName = sr.getName();
                try {
                    // A failed lookup leaves provider null, so the caller reports that no factory
                    // can be created.
                    provider = (ObjectFactoryBuilder)m_serviceRegistry.lookup(serviceName);
                } catch (NamingException ex) {
                }
            }
        }
        return provider;
    }

    public void initialize(EventDirContext registry) {
        m_serviceRegistry = registry;
        // The cache is cleared so the next request searches the new registry.
        m_referenceResolver = null;
    }

}
