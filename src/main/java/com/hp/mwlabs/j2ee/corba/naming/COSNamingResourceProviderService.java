package com.hp.mwlabs.j2ee.corba.naming;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.services.orb.ORBService;
import com.hp.mwlabs.j2ee.naming.AbstractResourceProvider;
import com.hp.mwlabs.j2ee.naming.AbstractResourceProviderDescriptor;
import com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor;

import javax.naming.Context;
import javax.naming.Reference;

import org.omg.CORBA.ORB;

/**
 * Service facade for COSNamingResourceProvider.  Supplies a resource
 * provider descriptor in addition to providing resolution of references.
 */
public class COSNamingResourceProviderService extends AbstractResourceProvider {
    

    private ResourceProviderDescriptor m_descriptor = new COSNamingResourceProviderDescriptor();
    private COSNamingResourceProvider m_providerImpl;
    /**
     * ORB to fetch names from.
     */
    private ORB m_orb;
    
    public ResourceProviderDescriptor getResourceProviderDescriptor(Configuration c) {
        return m_descriptor;
    }

    public void initResource() throws ServiceException {
        // Nothing to do here; the actual implementation to delegate to
        // is obtained in the first call to getResource().
    }
    
    public void cleanupResource() throws ServiceException {
        // nothing to do
    }

    public Object getResource(Reference reference,Context ctx) {
        try {
            return getProviderImpl().getResource(reference,ctx);
        } catch (ServiceException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Returns the ORB that will be used as a source of naming contexts,
     * initializing it if necessary.
     * @return the ORB
     */
    ORB getORB() throws ServiceException {
        if(m_orb == null) {
            ORBService orbService = (ORBService) m_context.acquireService(
                    ORBService.class,-1,null);
            m_orb = orbService.getORBReference();
            m_context.releaseService(orbService);
        }
        return m_orb;
    }   

    /**
     * Returns the delegate implementation of the resource provider,
     * initializing it if necessary. 
     */      
    COSNamingResourceProvider getProviderImpl() throws ServiceException {
        if(m_providerImpl == null) {
            m_providerImpl = new COSNamingResourceProvider(getORB());
        }
        return m_providerImpl;
    }

    static class COSNamingResourceProviderDescriptor extends AbstractResourceProviderDescriptor {
        public static final String SUPPORTED_RESOURCE_TYPE = "javax.ejb.EJBHome";
    
        public boolean isResourceSupported(Reference reference) {
            return SUPPORTED_RESOURCE_TYPE.equals(reference.getClassName()) && reference.get("corbaloc.host.name")!= null;
        }
    }

}
