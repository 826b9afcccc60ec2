/*
 * Holds one EJB reference as unvalidated strings that the container's reader sets field by field
 * after construction.
 */
package com.hp.mwlabs.j2ee.containers.deployment;

/**
 * One ejb-ref or ejb-local-ref of a component, as a container reads it from the component's
 * deployment descriptor; the advertised name, application name and name server address come from
 * the proprietary descriptor (ProprietaryEJBReferenceGroup.update).
 */
public class EjbReference
{
    private String m_name;
    /**
     * Kept as the raw string of the descriptor's type element; nothing here checks its value.
     */
    private String m_type;
    /**
     * An ejb-ref in the standard descriptor gives home and remote, an ejb-local-ref local-home and
     * local, so one pair of these four stays null unless set.
     */
    private String m_home;
    private String m_remote;
    private String m_localHome;
    private String m_local;
    /**
     * The ejb-link value, naming the target bean when the descriptor gives one; null otherwise.
     */
    private String m_link;
    private String m_advertisedName;
    private String m_applicationName;
    /**
     * Host and port are kept as the strings read, unparsed; a caller that needs a port number must
     * convert it itself.
     */
    private String m_nameServerHost;
    private String m_nameServerPort;

    /**
     * Only the name is required; every other field starts null, and its getter returns null until
     * its setter runs.
     */
    public EjbReference(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    public String getHome()
    {
        return m_home;
    }

    public void setHome(String home)
    {
        m_home = home;
    }

    public String getRemote()
    {
        return m_remote;
    }

    public void setRemote(String remote)
    {
        m_remote = remote;
    }

    public String getLocalHome()
    {
        return m_localHome;
    }

    public void setLocalHome(String localHome)
    {
        m_localHome = localHome;
    }

    public String getLocal()
    {
        return m_local;
    }

    public void setLocal(String local)
    {
        m_local = local;
    }

    public String getLink()
    {
        return m_link;
    }

    public void setLink(String link)
    {
        m_link = link;
    }

    public String getAdvertisedName()
    {
        return m_advertisedName;
    }

    public void setAdvertisedName(String advertisedName)
    {
        m_advertisedName = advertisedName;
    }

    public String getApplicationName()
    {
        return m_applicationName;
    }

    public void setApplicationName(String applicationName)
    {
        m_applicationName = applicationName;
    }

    public String getNameServerHost()
    {
        return m_nameServerHost;
    }

    public void setNameServerHost(String nameServerHost)
    {
        m_nameServerHost = nameServerHost;
    }

    public String getNameServerPort()
    {
        return m_nameServerPort;
    }

    public void setNameServerPort(String nameServerPort)
    {
        m_nameServerPort = nameServerPort;
    }
}
