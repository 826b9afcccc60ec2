/*
 * Holds the name, type and authorization of one resource-ref; the constructor sets all three and
 * the getters return them as given, with no setters to change them later.
 */
package com.hp.mwlabs.j2ee.containers.deployment;

/**
 * One resource-ref of a component's deployment descriptor.
 */
public class ResourceRef
{
    private String m_resourceRefName;
    private String m_resourceType;
    private String m_resourceAuthorization;

    /**
     * Nothing is validated: a null or empty string is stored and returned as is. The example
     * passes the type as a class name string, javax.sql.DataSource, and the authorization as
     * Application.
     */
    public ResourceRef(String resourceRefName, String resourceType,
            String resourceAuthorization)
    {
        m_resourceRefName = resourceRefName;
        m_resourceType = resourceType;
        m_resourceAuthorization = resourceAuthorization;
    }

    public String getResourceRefName()
    {
        return m_resourceRefName;
    }

    public String getResourceType()
    {
        return m_resourceType;
    }

    public String getResourceAuthorization()
    {
        return m_resourceAuthorization;
    }
}
