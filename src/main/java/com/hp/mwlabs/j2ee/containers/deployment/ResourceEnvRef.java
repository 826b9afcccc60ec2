/*
 * Holds the name and type of one resource-env-ref; both are set once in the constructor and only
 * read back, as there are no setters.
 */
package com.hp.mwlabs.j2ee.containers.deployment;

/**
 * One resource-env-ref of a component's deployment descriptor.
 */
public class ResourceEnvRef
{
    private String m_resourceEnvRefName;
    private String m_resourceEnvRefType;

    /**
     * Arguments are stored without checks, so a null comes back unchanged from its getter.
     */
    public ResourceEnvRef(String resourceEnvRefName, String resourceEnvRefType)
    {
        m_resourceEnvRefName = resourceEnvRefName;
        m_resourceEnvRefType = resourceEnvRefType;
    }

    public String getResourceEnvRefName()
    {
        return m_resourceEnvRefName;
    }

    public String getResourceEnvRefType()
    {
        return m_resourceEnvRefType;
    }
}
