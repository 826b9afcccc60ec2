/*
 * Gathers a component's declared references into four separate lists, one per kind; each getter
 * enumerates its list in the order the add calls came.
 */
package com.hp.mwlabs.j2ee.containers.deployment;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The references a component declares in its deployment descriptor, as its container fills them.
 */
public class ComponentDescriptor
{
    private Vector m_ejbRefs = new Vector();
    /**
     * Local references share the EjbReference type with remote ones; only the list they are added
     * to tells them apart.
     */
    private Vector m_ejbLocalRefs = new Vector();
    private Vector m_resourceRefs = new Vector();
    private Vector m_resourceEnvRefs = new Vector();

    public void addEjbRef(EjbReference ejbRef)
    {
        m_ejbRefs.add( ejbRef );
    }

    public void addEjbLocalRef(EjbReference ejbLocalRef)
    {
        m_ejbLocalRefs.add( ejbLocalRef );
    }

    public void addResourceRef(ResourceRef resourceRef)
    {
        m_resourceRefs.add( resourceRef );
    }

    public void addResourceEnvRef(ResourceEnvRef resourceEnvRef)
    {
        m_resourceEnvRefs.add( resourceEnvRef );
    }

    /**
     * Duplicates are kept: adding the same reference twice makes it appear twice in this
     * enumeration.
     */
    public Enumeration getEjbRefs()
    {
        return m_ejbRefs.elements();
    }

    public Enumeration getEjbLocalRefs()
    {
        return m_ejbLocalRefs.elements();
    }

    public Enumeration getResourceRefs()
    {
        return m_resourceRefs.elements();
    }

    public Enumeration getResourceEnvRefs()
    {
        return m_resourceEnvRefs.elements();
    }
}
